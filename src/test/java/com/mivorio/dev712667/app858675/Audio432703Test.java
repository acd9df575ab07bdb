/*
 * Robolectric tests that drive the Audio432703 screen through a Screen wrapper and the Harness
 * helpers, covering the list it opens with, playback controls, shuffle and repeat, the options and
 * row menus, track info, setting sounds and recreation. Each test assigns screen first, and every
 * helper reads the activity through it, so no helper works before that assignment. Only openSaved
 * starts the local status server, and stop() shuts it down after each test. Player commands and
 * intents the screen sends are carried out when a test calls screen.host.run(), so assertions
 * about their effects come after that call.
 */
package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio432703 screen's jobs, worked through its own code as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Audio432703Test {
    /**
     * Replaced by each test. The helpers below dereference it, so calling them earlier throws.
     */
    private Screen<Audio432703> screen;
    /**
     * Stays null unless openSaved ran, which is why stop() checks it.
     */
    private HttpServer server;
    /**
     * Counts requests to the status page. The stream info test expects 2 after three lookups,
     * because a page that could not be read is not requested again.
     */
    private final AtomicInteger pageHits = new AtomicInteger();

    @After
    public void stop() {
        // A delay of 0 closes the server at once, so the next test can start its own.
        if (server != null) server.stop(0);
    }

    private Audio432703 a() {
        return screen.activity;
    }

    private String text(int id) {
        return ((TextView) a().findViewById(id)).getText().toString();
    }

    private String row(int i) {
        return ((TextView) screen.rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean visible(int id) {
        return a().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the same create and prepare steps the framework runs before showing a menu, so items
     * hidden or checked in prepare match what a user would see. It then selects the item, runs the
     * host's queued work so the command has reached the player, and returns the activity's handled
     * flag.
     */
    private boolean menu(int id) throws Exception {
        MenuBuilder menu = new MenuBuilder(a());
        a().onCreateOptionsMenu(menu);
        a().onPrepareOptionsMenu(menu);
        boolean done = a().onOptionsItemSelected(menu.findItem(id));
        screen.host.run();
        return done;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * Track info is dialog 2, and dialog 3 is the lookup that comes before it. The helper waits
     * until the load task is cleared and dialog 3 is gone, then requires dialog 2 to be showing.
     * If a lookup never finishes, Harness.until is what stops the wait.
     */
    private Dialog infoShown() {
        Harness.until(() -> a().loadTask == null && shadowOf(a()).getDialogById(3) == null);
        Dialog dialog = shadowOf(a()).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the screen on a saved list: Bell, a stream at the local server, a file, a missing asset. */
    private void openSaved() throws Exception {
        // The body is a comma list from which the screen builds "Status: online" (1), "Listeners:
        // 5 (4 unique)" (5 and 4), "Peak listeners: 9" and the title "Song title". The "busy"
        // reply is what the second lookup cannot read.
        server = Harness.statusPage(pageHits, 200, "<html><body>5,1,9,100,4,128,Song title</body></html>", "busy");
        File file = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        // An empty file is enough here, because the artist comes from the shadowed metadata below
        // and not from the file's bytes.
        new FileOutputStream(file).close();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // The four arrays are parallel, one entry per track: URL, title, description, type. Row
        // indexes in the tests follow this order.
        Playlist saved = new Playlist.PlaylistBuilder("Audio432703/playlist_858675_712667_432703", null)
                .addTracks(new String[] {"sounds/bell.wav", Harness.url(server, "/stream"), file.getPath(), "sounds/gone.wav"},
                        new String[] {"Bell", "Local radio", "Song", "Gone"}, new String[] {"A short bell", "", "", ""},
                        new String[] {"asset", "stream", "file", "asset"})
                .build();
        // The list is saved under the screen's file name before the screen is created, so the
        // screen starts from this list instead of building its default one.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio432703_playlist.json");
        screen = new Screen<>(Audio432703.class);
    }

    @Test
    public void opensItsListExpandedAndSavedByItsManager() throws Exception {
        // No saved file exists here, so the screen builds its own list. Bell comes first, then
        // tick and tock expanded from sounds/more, then the radio stream, and the manager reports
        // the result as SAVED.
        screen = new Screen<>(Audio432703.class);

        assertEquals(4, screen.rows().getChildCount());
        assertEquals("Bell", row(0));
        assertEquals("tick", row(1));
        assertEquals("tock", row(2));
        assertEquals("Example radio", row(3));
        assertEquals(PlaylistStatus.SAVED, Audio432703_PlaylistManager.readStatus(a()));
        assertEquals("No track", text(R.id.track_title));
        // With nothing loaded in the player, the seek bar stays disabled and the title shows "No
        // track".
        assertFalse(a().findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        screen = new Screen<>(Audio432703.class);

        // Tapping a row starts playback. The pause button then replaces play, and the seek bar
        // becomes enabled with a 0–1000 range.
        screen.tap(screen.rows().getChildAt(0));
        assertTrue(screen.player().isPlaying());
        assertEquals("Bell", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        SeekBar seekBar = a().findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        assertTrue(seekBar.isEnabled());

        screen.tap(R.id.pause);
        assertTrue(screen.player().isPaused());
        assertTrue(visible(R.id.play));
        screen.tap(R.id.play);
        assertTrue(screen.player().isPlaying());

        screen.tap(R.id.next);
        assertEquals("tick", text(R.id.track_title));
        screen.tap(R.id.prev);
        assertEquals("Bell", text(R.id.track_title));

        // Calls the listener as a user drag would (fromUser true). Host.idle lets the posted seek
        // run, after which the player reports position 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.idle();
        assertEquals(600, screen.player().getPosition());

        // Back on screen, its cache sync marks the playing track in the cache service it binds.
        screen.controller.pause().stop().restart().start().resume();
        screen.host.run();
        AudioCacheService cache = screen.host.service(AudioCacheService.class);
        Harness.until(() -> cache.contains("sounds/bell.wav"));
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("sounds/bell.wav").state);
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndKeepTheirMode() throws Exception {
        screen = new Screen<>(Audio432703.class);
        screen.tap(screen.rows().getChildAt(0));
        // Mode 0 is MODE_PRIVATE. The screen stores both modes in this preferences file by enum
        // name.
        android.content.SharedPreferences prefs = a().getSharedPreferences(Harness.P + "AudioActivity", 0);

        // Shuffle toggles between SHUFFLE and SEQUENTIAL. Repeat cycles OFF → ONE_TRACK →
        // ALL_TRACKS → OFF. Each tap shows a toast and writes the new mode.
        screen.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
        screen.tap(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.player().getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSetsModesStopsSharesAndRefreshes() throws Exception {
        screen = new Screen<>(Audio432703.class);
        screen.tap(screen.rows().getChildAt(0));

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());
        // Only this selection's return value is checked. It confirms the activity reports the item
        // as handled.
        assertTrue(menu(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, screen.player().getRepeatMode());

        menu(R.id.share);
        Intent share = shadowOf(a()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is "Listening to " followed by the current track's title.
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertFalse(screen.player().isPlaying());
        assertTrue(visible(R.id.play));

        // Refresh goes through a menu of its own, without menu(), so the host has not run yet. The
        // spinner action view can be seen while the expand is pending, and it is removed once the
        // manager's EXPAND intent, the first one run, is done.
        MenuBuilder options = new MenuBuilder(a());
        a().onCreateOptionsMenu(options);
        a().onOptionsItemSelected(options.findItem(R.id.refresh));
        assertTrue(options.findItem(R.id.refresh).getActionView() != null);
        List<Intent> ran = screen.host.run();
        assertEquals(Harness.P + "Audio432703.PlaylistManager.action.EXPAND", ran.get(0).getAction());
        assertNull(options.findItem(R.id.refresh).getActionView());
        assertEquals(4, screen.rows().getChildCount());
    }

    @Test
    public void trackInfoForStreamAssetAndFileThroughItsHelpers() throws Exception {
        openSaved();
        Audio432703 a = a();

        // Row menu item 6 opens track info. For the stream, the title joins the track title and
        // the page's song title with a blank line.
        assertTrue(screen.choose(1, 6));
        assertEquals("Local radio\n\nSong title", title(infoShown()));
        assertTrue(a.trackInfoShoutcast.startsWith("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 9"));

        // A status page that can not be read is not asked for again; the plain title shows.
        // (Robolectric re-prepares a managed dialog only when it is created anew.)
        a.removeDialog(2);
        assertTrue(screen.choose(1, 6));
        assertEquals("Local radio", title(infoShown()));
        assertEquals(Harness.url(server, "/stream"), a.lastBadHtml);
        // A failed read records the stream URL in lastBadHtml and clears the Shoutcast text, so
        // the dialog shows the plain title.
        assertEquals("", a.trackInfoShoutcast);
        // This third lookup of the same stream sends no request, so the hit count stays at 2.
        assertTrue(screen.choose(1, 6));
        infoShown();
        assertEquals(2, pageHits.get());

        assertTrue(screen.choose(0, 6));
        Dialog info = infoShown();
        assertEquals("Bell", title(info));
        assertEquals("A short bell", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        assertTrue(screen.choose(2, 6));
        info = infoShown();
        assertEquals("Song", title(info));
        // The file row's artist is the one registered with the metadata shadow in openSaved.
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        // An asset that can not be opened shows the item's own details.
        assertTrue(screen.choose(3, 6));
        assertEquals("Gone", title(infoShown()));
        // An asset that cannot be opened leaves no pending item behind.
        assertNull(a.pendingItem);

        // Dialog 3 with no item to look up gives way to a toast.
        a.showDialog(3);
        Host.idle();
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowSoundsGoThroughTheirPermissionsAndRowsShare() throws Exception {
        screen = new Screen<>(Audio432703.class);
        // Storage is mounted, and write-settings is denied, so a ringtone request has to pass the
        // system settings screen first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = a().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a().getPackageName(), AppOpsManager.MODE_ERRORED);
        // Records the set-ringtone service's success and error broadcasts for the checks below.
        Harness replies = new Harness(a(), "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");

        // Ringtone: the settings screen, then the storage permission, then the service.
        assertTrue(screen.choose(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(a()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + a().getPackageName(), settings.getDataString());
        // The op is allowed before the result comes back, so the screen's check passes and it goes
        // on to request the storage permission with request code 1.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a()).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a()).getLastRequestedPermission().requestCode);
        shadowOf(a().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED. After this, the queued ringtone request reaches the
        // service.
        a().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        screen.host.run();
        // Notification and alarm, now allowed, go straight to the service.
        assertTrue(screen.choose(1, 2));
        assertTrue(screen.choose(2, 3));

        // There is one RINGTONE_SET reply per request, in request order. Each carries the sound
        // type and the AudioItem whose URL is checked.
        List<Intent> set = replies.all("SetRingtoneService.RINGTONE_SET");
        assertEquals(3, set.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] urls = {"sounds/bell.wav", "sounds/more/tick.wav", "sounds/more/tock.wav"};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], set.get(i).getIntExtra(Harness.P + "SetRingtoneService.RINGTONE_TYPE", -1));
            AudioItem item = set.get(i).getParcelableExtra(Harness.P + "SetRingtoneService.AUDIO_ITEM");
            assertEquals(urls[i], item.url);
        }
        // Row 3 is the radio stream. It is refused with the notification wording of the
        // live-stream message.
        assertTrue(screen.choose(3, 2));
        assertEquals(a().getString(R.string.unable_to_set_live_stream, a().getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        assertTrue(screen.choose(3, 4));
        Intent share = shadowOf(a()).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // Sharing a stream row adds the stream URL after the title.
        assertEquals("Listening to Example radio http://radio.example.com/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aConfigurationChangeKeepsTheTrackInfoDialog() throws Exception {
        screen = new Screen<>(Audio432703.class);
        assertTrue(screen.choose(0, 6));
        infoShown();

        // Recreation carries showingTrackInfo over to the new activity, and dialog 2 is rebuilt
        // from it with Bell's title and description.
        screen.recreate();
        // The framework shows a managed dialog again after the change; Robolectric leaves it to us.
        assertTrue(a().showingTrackInfo);
        a().showDialog(2);
        Dialog info = shadowOf(a()).getDialogById(2);
        assertEquals("Bell", title(info));
        assertEquals("A short bell", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(4, screen.rows().getChildCount());
    }
}
