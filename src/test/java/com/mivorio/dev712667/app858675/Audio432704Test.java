/*
 * Robolectric tests for the Audio432704 screen, which opens with five rows (Bell, Chime, tick,
 * tock, Example radio) and announces its playlist manager's steps as broadcasts. The tests cover
 * those broadcasts, playback state and time labels, mode buttons and the options menu, track info
 * for a saved list with a working and a 404 status page, and setting sounds. The sound tests check
 * the defaults RingtoneManager ends up with, including a rationale dialog step. The last test
 * covers recreation, including a pending asset lookup. The helpers are static and take the Screen,
 * and each test starts and stops the servers it uses.
 */
package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio432704 screen in its host, worked as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio432704Test {
    /**
     * Prefix of the manager's broadcast actions. Harness.names() gives the part after it, which is
     * what the assertions compare.
     */
    private static final String PM = "Audio432704.PlaylistManager.broadcast.";
    /**
     * The storage permission's name, used to grant, deny and build permission results.
     */
    private static final String W = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns null for a view that is not VISIBLE, so assertNull on a button's text means the
     * button is hidden.
     */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences(Harness.P + "AudioActivity", 0);
    }

    /** Waits for the track info dialog (dialog 2) to show; returns its view. */
    private static View trackInfo() {
        // Requiring a title_text view tells the track info dialog apart from other showing
        // dialogs, such as a confirmation. The decor view is returned so text() can read the
        // dialog's fields.
        Harness.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Closes the track info shown, looks up a row's: title, artist, Shoutcast, description. */
    private static List<String> lookUp(Screen<Audio432704> screen, int row) throws Exception {
        // The previous info dialog is closed with its positive button, so the latest dialog has to
        // be that AlertDialog. The returned list keeps the order title, artist, Shoutcast,
        // description.
        ok(screen);
        screen.choose(row, 6);
        Audio432704 a = screen.activity;
        Harness.until(() -> a.showingTrackInfo);
        return Arrays.asList(a.trackInfoTitle, a.trackInfoArtist, a.trackInfoShoutcast, a.trackInfoDescription);
    }

    /** Answers the screen's storage permission request as the system does. */
    private static void grant(Screen<?> screen, int requestCode) throws Exception {
        // The request code tells which pending action the grant answers: 1 is ringtone, 2 is
        // notification.
        assertEquals(requestCode, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        shadowOf(screen.activity.getApplication()).grantPermissions(W);
        // Robolectric starts an activity for the permission request. Its result is delivered with
        // -1 (RESULT_OK), and a grant result of 0 (PERMISSION_GRANTED) for W.
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).getNextStartedActivity(), -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {W})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        screen.host.run();
    }

    /**
     * Presses the latest dialog's positive button, then runs whatever the press sent to the host.
     */
    private static void ok(Screen<?> screen) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.host.run();
    }

    @Test
    public void opensFromResourcesThenFromItsSavedFileAndSyncsTheCache() throws Exception {
        // It is registered before the screen opens, so it also catches the first broadcasts. With
        // no saved file, loading fails, then the built list is expanded and saved.
        Harness broadcasts = new Harness(app, PM + "PLAYLIST_LOADED", PM + "PLAYLIST_NOT_LOADED", PM + "PLAYLIST_EXPANDED", PM + "PLAYLIST_SAVED");
        Screen<Audio432704> screen = new Screen<>(Audio432704.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.rows().getChildCount(); i++)
            titles.add(text(screen.rows().getChildAt(i), R.id.row_title));
        assertEquals(Arrays.asList("Bell", "Chime", "tick", "tock", "Example radio"), titles);

        // Back on the screen, the saved list is loaded, and the cache marks the track playing.
        screen.tap(screen.rows().getChildAt(0));
        // Stopping saves the list (the fourth broadcast). Coming back loads the saved list and
        // saves again, so the broadcasts are taken from index 3 to 6.
        screen.controller.pause().stop();
        screen.host.run();
        screen.controller.restart().start().resume();
        screen.host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts.names().subList(3, 6));
        assertEquals(5, screen.rows().getChildCount());
        AudioCacheService cache = screen.host.service(AudioCacheService.class);
        Harness.until(() -> cache.getItem("sounds/bell.wav").state == CacheItem.CacheState.PLAYING);
    }

    @Test
    public void rowPlaysAndTheControlsFollowThePlayer() throws Exception {
        Screen<Audio432704> screen = new Screen<>(Audio432704.class);
        View window = screen.activity.getWindow().getDecorView();
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertFalse(seekBar.isEnabled());

        // Row 1 is Chime, whose length shows as "0:01". While it plays, the play button is hidden,
        // so its text reads null.
        screen.tap(screen.rows().getChildAt(1));
        assertEquals(AudioService.PlaybackState.Playing, screen.player().playbackState());
        assertEquals("Chime", text(window, R.id.track_title));
        assertEquals("0:01", text(window, R.id.time_total));
        assertNull(text(window, R.id.play));
        assertTrue(seekBar.isEnabled());
        assertEquals(1000, seekBar.getMax());

        screen.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, screen.player().playbackState());
        assertNull(text(window, R.id.pause));
        screen.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, screen.player().playbackState());
        screen.tap(R.id.next);
        assertEquals("tick", text(window, R.id.track_title));
        // Two presses are needed to get from tick back through Chime to Bell.
        screen.tap(R.id.prev);
        screen.tap(R.id.prev);
        assertEquals("Bell", text(window, R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.idle();
        assertEquals(600, screen.player().getPosition());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndStoreTheirModes() throws Exception {
        Screen<Audio432704> screen = new Screen<>(Audio432704.class);
        // Each step is: button, expected toast, stored value. The stored value also equals the
        // player's mode enum name, which the loop compares through toString().
        String[][] steps = {{"indicator_shuffle", "Shuffle is on", "SHUFFLE"}, {"indicator_shuffle", "Shuffle is off", "SEQUENTIAL"},
                {"indicator_repeat", "Repeating the current track", "ONE_TRACK"}, {"indicator_repeat", "Repeating all tracks", "ALL_TRACKS"},
                {"indicator_repeat", "Repeat is off", "OFF"}};
        for (String[] step : steps) {
            boolean shuffle = step[0].equals("indicator_shuffle");
            screen.tap(shuffle ? R.id.indicator_shuffle : R.id.indicator_repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[2], modes().getString(shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
            assertEquals(step[2], (shuffle ? screen.player().getShuffleMode() : screen.player().getRepeatMode()).toString());
        }
    }

    @Test
    public void optionsMenuSetsModesStopsSharesAndRefreshes() throws Exception {
        Screen<Audio432704> screen = new Screen<>(Audio432704.class);
        // The shadow's options menu is the one clickMenuItem acts on. onPrepareOptionsMenu is run
        // again so the check marks reflect the modes just chosen.
        Menu menu = shadowOf(screen.activity).getOptionsMenu();
        shadowOf(screen.activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.activity).clickMenuItem(R.id.repeat_mode_all);
        screen.activity.onPrepareOptionsMenu(menu);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        screen.tap(screen.rows().getChildAt(1));
        String nowPlaying = text(screen.activity.getWindow().getDecorView(), R.id.track_title);
        shadowOf(screen.activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + nowPlaying, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen.activity).clickMenuItem(R.id.stop);
        screen.host.run();
        assertEquals(AudioService.PlaybackState.Stopped, screen.player().playbackState());

        // Refresh has the manager expand the list again; the spinner turns until it is done.
        Harness broadcasts = new Harness(app, PM + "PLAYLIST_EXPANDED");
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        screen.host.run();
        assertEquals(1, broadcasts.received.size());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, screen.rows().getChildCount());
    }

    @Test
    public void contextMenuShowsTrackInfoForStreamsAssetsAndFiles() throws Exception {
        AtomicInteger badHits = new AtomicInteger();
        HttpServer good = Harness.statusPage(new AtomicInteger(), 200, "<html><body>5,1,9,100,4,128,Song title</body></html>");
        // This server answers 404 and counts its hits, so the test can show the page is requested
        // once.
        HttpServer bad = Harness.statusPage(badHits, 404);
        File song = new File(app.getFilesDir(), "song.mp3");
        // Sixteen zero bytes make the file exist. Its artist comes from the shadow registration
        // below.
        Files.write(song.toPath(), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        // Parallel arrays, one entry per track. Row indexes follow the URL order: working stream,
        // asset, file, missing asset, 404 stream.
        Playlist saved = new Playlist.PlaylistBuilder("Audio432704/playlist_858675_712667_432704", "Saved").addTracks(
                new String[] {Harness.url(good, "/live"), "sounds/bell.wav", song.getPath(), "sounds/gone.wav", Harness.url(bad, "/live")},
                new String[] {"Radio", "Bell", "Song", "Gone", "Off air"}, new String[] {"On air", "A bell", "A song", "Lost", "Silent"},
                new String[] {"stream", "asset", "file", "asset", "stream"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio432704_playlist.json");
        // There is no @After in this class, so finally stops both servers even when an assertion
        // fails.
        try {
            Screen<Audio432704> screen = new Screen<>(Audio432704.class);
            screen.choose(0, 6);
            View dialog = trackInfo();
            assertEquals("Radio\n\nSong title", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
            assertEquals("On air", text(dialog, R.id.description_text));

            // Robolectric prepares a dialog only when it creates it, so the later ones are read
            // from the fields the screen prepares dialog 2 from.
            assertEquals(Arrays.asList("Bell", "", "", "A bell"), lookUp(screen, 1));
            assertEquals(Arrays.asList("Song", "An artist", "", "A song"), lookUp(screen, 2));
            assertEquals(Arrays.asList("Gone", "", "", "Lost"), lookUp(screen, 3));
            // A stream without a status page shows its title, and its page is not asked again.
            assertEquals(Arrays.asList("Off air", "", "", "Silent"), lookUp(screen, 4));
            // The second lookup of the 404 stream shows the same fields without another request,
            // so badHits stays 1.
            assertEquals(Arrays.asList("Off air", "", "", "Silent"), lookUp(screen, 4));
            assertEquals(1, badHits.get());
        } finally {
            good.stop(0);
            bad.stop(0);
        }
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionStepsAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Write-settings starts out denied, so the first sound request goes through the settings
        // screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Screen<Audio432704> screen = new Screen<>(Audio432704.class);

        // Ringtone: the system settings screen first, then the storage permission.
        screen.choose(0, 1);
        ok(screen);
        Intent settings = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("package:com.mivorio.dev712667.app858675", settings.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // -1 is RESULT_OK. The op was allowed just before, so the screen moves on to the storage
        // permission with code 1.
        shadowOf(screen.activity).receiveResult(settings, -1, null);
        grant(screen, 1);
        // The default ringtone points at the copy written under Ringtones.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getPath().endsWith("/Ringtones/bell.wav"));

        // Notification: the reason is explained before the permission is asked.
        shadowOf(screen.activity.getApplication()).denyPermissions(W);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(W, true);
        screen.choose(1, 2);
        assertEquals("Saving the sound needs permission to write to storage.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ok(screen);
        grant(screen, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getPath().endsWith("/Notifications/chime.wav"));

        // Alarm, with every permission held; a live stream is refused.
        screen.choose(0, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).getPath().endsWith("/Alarms/bell.wav"));
        // Row 4 is the radio stream, which cannot be set as a sound.
        screen.choose(4, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        screen.choose(1, 4);
        assertEquals("Listening to Chime", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void configurationChangeKeepsTheTrackInfoDialog() throws Exception {
        Screen<Audio432704> screen = new Screen<>(Audio432704.class);
        screen.choose(1, 6);
        trackInfo();
        screen.recreate();
        assertTrue(screen.activity.showingTrackInfo);
        // Robolectric's showDialog keeps no managed dialogs, so the framework's restore of
        // dialog 2 (create, prepare, show) is done here.
        screen.activity.showDialog(2);
        View dialog = trackInfo();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A short chime", text(dialog, R.id.description_text));
        assertEquals(5, screen.rows().getChildCount());

        // Turned while an asset's tags are read: the progress dialog is restored before the list
        // has loaded again.
        screen.activity.pendingTrackInfoItem = new AudioItem("sounds/bell.wav", AudioItem.TrackType.ASSET, "Bell", null);
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.activity.showDialog(3);
        assertEquals("Bell", text(trackInfo(), R.id.title_text));
    }
}
