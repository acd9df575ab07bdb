/*
 * Runs each of the five playlist manager services through the same expand, load, save and cancel
 * checks, one manager at a time. use() builds a fresh service and registers a local receiver that
 * turns each broadcast into a short event string. send() builds the manager's action intent with
 * prefixed extras and calls onStartCommand directly. It then idles the worker looper whose thread
 * is named after the service, and then the main looper, so the handled intent and its broadcasts
 * are finished before the events are copied out. assertStatus checks the status twice: once
 * through the manager's accessor and once in its shared preferences.
 */
package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The five playlist managers, each started with the intents its screen sends and run on its own
 * worker thread; every one reads Audio432850's track arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.mivorio.dev712667.app858675.";
    /**
     * Prefix for every extra key sent to or read from a manager; the receiver reads STATUS and
     * PLAYLIST_ID with it.
     */
    private static final String X = P + "PlaylistManager.extra.";

    /**
     * One row per manager: its name, which prefixes its actions, broadcasts, preferences and file;
     * its service class; and accessors for its playlist and status, held as method references
     * because the method names differ between managers.
     */
    private static final class Manager {
        final String name;
        final Class<? extends IntentService> type;
        final Consumer<Playlist> setList;
        final Supplier<Playlist> getList;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String name, Class<? extends IntentService> type, Consumer<Playlist> setList,
                Supplier<Playlist> getList, Function<ContextWrapper, PlaylistStatus> status) {
            this.name = name;
            this.type = type;
            this.setList = setList;
            this.getList = getList;
            this.status = status;
        }
    }

    /**
     * Each test loops over all five rows, and most assertions pass the name along so a failure
     * shows which manager broke.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio432850", Audio432850_PlaylistManager.class, Audio432850_PlaylistManager::setCurrentPlaylist,
                Audio432850_PlaylistManager::getCurrentPlaylist, Audio432850_PlaylistManager::getStatus),
        new Manager("Audio432704", Audio432704_PlaylistManager.class, Audio432704_PlaylistManager::setLastPlaylist,
                Audio432704_PlaylistManager::getLastPlaylist, Audio432704_PlaylistManager::readStatus),
        new Manager("Audio432703", Audio432703_PlaylistManager.class, Audio432703_PlaylistManager::setCurrentPlaylist,
                Audio432703_PlaylistManager::getCurrentPlaylist, Audio432703_PlaylistManager::readStatus),
        new Manager("Audio432701", Audio432701_PlaylistManager.class, Audio432701_PlaylistManager::setLastPlaylist,
                Audio432701_PlaylistManager::getLastPlaylist, Audio432701_PlaylistManager::readStatus),
        new Manager("Audio432697", Audio432697_PlaylistManager.class, Audio432697_PlaylistManager::setCurrentPlaylist,
                Audio432697_PlaylistManager::getCurrentPlaylist, Audio432697_PlaylistManager::getStatus),
    };

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    /**
     * Short event strings from the registered receivers, cleared at the start of each send().
     */
    private final List<String> events = new ArrayList<>();
    private Manager manager;
    private ServiceController<? extends IntentService> controller;
    private IntentService service;

    /**
     * Destroys the previous manager's service before building the next one. Receivers from earlier
     * managers stay registered, but each filters on its own name's actions, so only the current
     * manager's broadcasts add events.
     */
    private void use(Manager m) {
        destroy();
        manager = m;
        controller = Robolectric.buildService(m.type).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + m.name + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(X + "STATUS");
                String id = intent.getStringExtra(X + "PLAYLIST_ID");
                // Event format is the last segment of the action, then :STATUS and :PLAYLIST_ID
                // when present; an expand-and-save run gives PLAYLIST_EXPANDED:key, then
                // PLAYLIST_SAVED.
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : "")
                        + (id != null ? ":" + id : ""));
            }
        }, filter);
    }

    /**
     * Runs after each test and from use(), so at most one manager service is alive; controller is
     * null before the first use.
     */
    @After
    public void destroy() {
        if (controller != null) controller.destroy();
    }

    /** Starts the manager with an intent of its screen and waits for its worker and broadcasts. */
    private List<String> send(String action, Object... extras) {
        Intent intent = new Intent(P + manager.name + ".PlaylistManager.action." + action, null, context, manager.type);
        // Extras come as name, value pairs. The value's runtime type picks the putExtra overload,
        // so 0L stays a long and true a boolean; any other value is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra(X + extras[i], (Integer)extras[i + 1]);
            else if (extras[i + 1] instanceof Long) intent.putExtra(X + extras[i], (Long)extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra(X + extras[i], (Boolean)extras[i + 1]);
            else intent.putExtra(X + extras[i], (String)extras[i + 1]);
        }
        // Cleared first so the returned list holds only this request's events.
        events.clear();
        // Calling onStartCommand directly queues the intent on the IntentService's worker without
        // going through startService.
        service.onStartCommand(intent, 0, 1);
        // Idling the looper whose thread carries this service's name runs the queued intent there.
        // The isAlive check passes over threads of services already destroyed.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + manager.type.getSimpleName() + "]")
                    && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // LocalBroadcastManager delivers through the main looper, so this idle is what puts the
        // broadcasts into events.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next send's clear leaves the returned list intact.
        return new ArrayList<>(events);
    }

    private String file() {
        return manager.name + "_playlist.json";
    }

    /**
     * The manager's accessor and the enum name stored under STATUS in preferences named after the
     * manager must both match.
     */
    private void assertStatus(PlaylistStatus expected) {
        assertEquals(expected, manager.status.apply(context));
        assertEquals(expected.name(), context.getSharedPreferences(P + manager.name + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    /**
     * Has only a storage key and automatic load mode. Expanding fills it from the track arrays,
     * and the key comes back as PLAYLIST_ID and as the playlist's id.
     */
    private static Playlist placeholder(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "key";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        return builder.build();
    }

    /**
     * Expands Audio432850's four track arrays into the current playlist and saves it to this
     * manager's file straight after.
     */
    private List<String> expand() {
        return send("EXPAND", "FILES_RES_ID", R.array.Audio432850_track_files, "TITLES_RES_ID", R.array.Audio432850_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio432850_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio432850_track_types,
                "FILENAME", file(), "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * For every manager, the arrays expand to five tracks, the fifth a live stream, and the saved
     * file reads back with five items.
     */
    @Test
    public void expandsTheTrackArraysAndSaves() throws Exception {
        for (Manager m : MANAGERS) {
            use(m);
            m.setList.accept(placeholder(context));
            assertEquals(m.name, List.of("PLAYLIST_EXPANDED:key", "PLAYLIST_SAVED"), expand());
            assertStatus(PlaylistStatus.SAVED);
            Playlist expanded = m.getList.get();
            assertEquals("key", expanded.id);
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++) urls.add(expanded.getItem(i).url);
            assertEquals(List.of("sounds/chime.wav", "sounds/bell.wav", "sounds/more/tick.wav", "sounds/more/tock.wav",
                    "http://radio.example.com/live"), urls);
            assertTrue(expanded.getItem(4).source.isLive());
            // A separate loader reads the file, so the check covers what was written rather than
            // the list held in memory.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(context, file());
            assertEquals(5, loader.readPlaylist(context).size());
        }
    }

    /**
     * A missing file gives NOT_FOUND. A saved list round-trips its tracks, an edited artist, the
     * current index and the repeat mode. An aged timestamp gives STALE.
     */
    @Test
    public void loadsFreshFilesOnly() throws Exception {
        for (Manager m : MANAGERS) {
            use(m);
            context.deleteFile(file());
            assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), send("LOAD", "FILENAME", file()));
            assertStatus(PlaylistStatus.NOT_FOUND);

            m.setList.accept(placeholder(context));
            expand();
            Playlist expanded = m.getList.get();
            expanded.getItem(0).artist = "Artist";
            expanded.setCurrentIndex(1);
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            send("SAVE", "FILENAME", file());
            // Cleared so that the list checked below can only have come from the file.
            m.setList.accept(null);
            assertEquals(List.of("PLAYLIST_LOADED:key"), send("LOAD", "FILENAME", file()));
            assertStatus(PlaylistStatus.FRESH);
            Playlist read = m.getList.get();
            assertEquals(5, read.size());
            for (int i = 0; i < 5; i++) assertTrue(read.getItem(i).matches(expanded.getItem(i)));
            assertEquals("Artist", read.getItem(0).artist);
            assertEquals(1, read.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

            // Saved two days ago: too old for the default day, accepted with no age limit (0).
            File saved = context.getFileStreamPath(file());
            // Only the timestamp field is rewritten and the tracks stay the same, so the STALE
            // result can come only from age.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), send("LOAD", "FILENAME", file()));
            assertStatus(PlaylistStatus.STALE);
            // Goes through send's Long branch, so MAX_AGE_MILLISECS arrives as a long.
            assertEquals(List.of("PLAYLIST_LOADED:key"), send("LOAD", "FILENAME", file(), "MAX_AGE_MILLISECS", 0L));
        }
    }

    /**
     * With no current playlist, SAVE reports ERROR with ERROR_SAVING; once a list is set, the same
     * request gives PLAYLIST_SAVED.
     */
    @Test
    public void savesTheCurrentListOrReportsErrorSaving() {
        for (Manager m : MANAGERS) {
            use(m);
            m.setList.accept(null);
            assertEquals(List.of("ERROR:ERROR_SAVING"), send("SAVE", "FILENAME", file()));
            assertStatus(PlaylistStatus.ERROR_SAVING);
            m.setList.accept(placeholder(context));
            assertEquals(List.of("PLAYLIST_SAVED"), send("SAVE", "FILENAME", file()));
            assertStatus(PlaylistStatus.SAVED);
        }
    }

    /**
     * After CANCEL the service has stopped itself, and a later LOAD is answered with an ERROR
     * carrying CANCELLED_LOADING.
     */
    @Test
    public void cancelStopsTheServiceAndLaterWork() {
        for (Manager m : MANAGERS) {
            use(m);
            send("CANCEL");
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(List.of("ERROR:CANCELLED_LOADING"), send("LOAD", "FILENAME", file()));
            assertStatus(PlaylistStatus.CANCELLED_LOADING);
        }
    }
}
