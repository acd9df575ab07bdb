/*
 * Drives the Audio432850 activity under Robolectric through Screen, the way a user taps, picks
 * menu items and opens dialogs, and checks the views, toasts, preferences, started intents and
 * player state that result. savePlaylist writes a playlist file before a Screen is built, so that
 * the screen opens with chosen tracks. Without that file, the manager fills and saves its own
 * list, as the first test shows. The row menus are reached by row and item index through choose
 * and trackInfo, so the order of rows in the saved or default list decides which track each call
 * hits. The modes preferences and the files directory belong to the application, which every test
 * here reads.
 */
package com.mivorio.dev712667.app858675;

import static com.mivorio.dev712667.app858675.Harness.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio432850 screen, opened in its host and worked as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio432850Test {
    /**
     * The application's files directory is where the playlist file is checked, and its preferences
     * hold the shuffle and repeat modes the screen stores.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Saves a screen's playlist file (screen as "Audio432850") as its manager would: tracks given as
     * file, title, type.
     */
    static void savePlaylist(String screen, String... tracks) throws Exception {
        // Integer division drops any trailing strings that do not make a full triple; for example,
        // seven strings give n = 2 and the seventh is ignored.
        int n = tracks.length / 3;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The key is the screen name, a fixed middle part, and the name without its first five
        // characters; for "Audio432850" the substring is "432850". A screen name shorter than five
        // characters would throw StringIndexOutOfBoundsException here.
        builder.storageKey = screen + "/playlist_858675_712667_" + screen.substring(5);
        // The third array is passed as n nulls, so every track saved by this helper leaves that
        // field empty.
        Playlist playlist = builder.addTracks(files, titles, new String[n], types).build();
        // The name built here, such as "Audio432850_playlist.json", is the same one the first test
        // finds in the files directory after the manager saves.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if root
     * has no view with that id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * INVISIBLE and GONE both count as not shown; only VISIBLE passes.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Closes any info dialog, picks the track info item of the row and waits for the dialog. */
    static Dialog trackInfo(Screen<?> screen, int row) throws Exception {
        // An info dialog left open from an earlier row would already meet the wait below.
        // Dismissing it first makes the wait hold until the newly chosen row's dialog is up.
        Dialog old = shadowOf(screen.activity).getDialogById(2);
        if (old != null) {
            old.dismiss();
        }
        screen.choose(row, 6);
        // Both checks are needed: the dialog can exist under id 2 before it is showing.
        Harness.until(() -> shadowOf(screen.activity).getDialogById(2) != null
                && shadowOf(screen.activity).getDialogById(2).isShowing());
        return screen.dialog(2);
    }

    @Test
    public void opensWithItsListAndControls() throws Exception {
        Screen<Audio432850> screen = new Screen<>(Audio432850.class);

        // Nothing saved yet: the manager expands the track arrays, folder included, and saves them.
        assertEquals("Audio Playlist", screen.activity.getTitle().toString());
        // The default list gives five rows. Row 0 is Chime, row 1 is Bell and row 2 is tick, which
        // the next test relies on when it taps row 1 and steps with next and previous.
        assertEquals(5, screen.rows().getChildCount());
        assertEquals("Chime", text(screen.rows().getChildAt(0), R.id.row_title));
        assertEquals("tock", text(screen.rows().getChildAt(3), R.id.row_title));
        // The file existing proves the manager saved the list it built, which matches the SAVED
        // status checked below.
        assertTrue(new File(app.getFilesDir(), "Audio432850_playlist.json").exists());
        // Before any tap the player has no track, so the title shows its placeholder, and only
        // play is visible.
        assertEquals("No track", text(screen.activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shown(screen.activity.getWindow().getDecorView(), R.id.play));
        assertFalse(shown(screen.activity.getWindow().getDecorView(), R.id.pause));
        assertEquals(PlaylistStatus.SAVED, Audio432850_PlaylistManager.getStatus(app));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        Screen<Audio432850> screen = new Screen<>(Audio432850.class);
        View window = screen.activity.getWindow().getDecorView();
        AudioService player = screen.player();

        // Tapping row 1 plays Bell, so the title, the buttons and the seek bar must all follow the
        // player's state.
        screen.tap(screen.rows().getChildAt(1));
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState());
        assertEquals("Bell", text(window, R.id.track_title));
        assertTrue(shown(window, R.id.pause));
        assertFalse(shown(window, R.id.play));
        SeekBar seekBar = (SeekBar) window.findViewById(R.id.seekbar);
        // A maximum of 1000 together with a total time of "0:01" ties the bar to a track of one
        // second, shown as minutes and seconds.
        assertEquals(1000, seekBar.getMax());
        assertEquals("0:01", text(window, R.id.time_total));

        screen.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.playbackState());
        assertTrue(shown(window, R.id.play));
        // After pause, play resumes the same track, so the title is still Bell.
        screen.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState());
        assertEquals("Bell", player.getTitle());

        // From Bell at row 1, next reaches tick at row 2, and two previous steps go back to Chime
        // at row 0.
        screen.tap(R.id.next);
        assertEquals("tick", player.getTitle());
        screen.tap(R.id.prev);
        screen.tap(R.id.prev);
        assertEquals("Chime", player.getTitle());

        // The listener is called directly with fromUser true, as a drag would call it. Host.idle
        // lets the work it posts run, and progress 400 then reads back as player position 400.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        Host.idle();
        assertEquals(400, player.getPosition());
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenu() throws Exception {
        Screen<Audio432850> screen = new Screen<>(Audio432850.class);
        // The activity stores its shuffle and repeat modes in these preferences as enum names.
        SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", 0);

        screen.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        screen.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Repeat starts off and cycles through one track, all tracks and off again. The arrays
        // follow that cycle order, so three taps leave it off.
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        String[] stored = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        for (int i = 0; i < 3; i++) {
            screen.tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes.getString("REPEAT_MODE", null));
        }

        // The menu's own items, and the checks it shows for the stored modes.
        Menu menu = shadowOf(screen.activity).getOptionsMenu();
        // Menu items set a mode directly instead of cycling it: repeat goes from off straight to
        // all tracks.
        shadowOf(screen.activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // onPrepareOptionsMenu is called by hand so the check marks are read from the stored modes
        // before they are asserted.
        screen.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // A track must be playing for the share text to name it.
        screen.tap(screen.rows().getChildAt(0));
        shadowOf(screen.activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen.activity).clickMenuItem(R.id.stop);
        // Stopping goes through work that only finishes after host.run, so the Stopped state is
        // read after it.
        screen.host.run();
        assertEquals(AudioService.PlaybackState.Stopped, screen.player().playbackState());

        // Refresh expands the list again through the manager, with the spinner until it is done.
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the item carries an action view, the spinner, which is cleared
        // once the manager has saved again.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        screen.host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio432850_PlaylistManager.getStatus(app));
    }

    @Test
    public void trackInfoForAStreamAnAssetAndAFile() throws Exception {
        // The counter passed here is not read; this page's body feeds the listener counts, bitrate
        // and current song asserted for row 0.
        HttpServer server = Harness.statusPage(new AtomicInteger(), 200, "<html><body>5,1,9,100,4,128,Song on air</body></html>");
        File file = new File(app.getFilesDir(), "song.mp3");
        // The file is empty. The shadow retriever answers by path, so the artist tag registered
        // below is what the screen reads for it.
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        AtomicInteger asked = new AtomicInteger();
        // asked counts requests to the page that holds no status, so the test can prove that it is
        // fetched only once.
        HttpServer quiet = Harness.statusPage(asked, 200, "<html><body>no status here</body></html>");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String quietUrl = "http://127.0.0.1:" + quiet.getAddress().getPort() + "/live";
        // Six rows, in order: two streams that answer, then an asset and a local file, a stream
        // with an unreadable page, an asset that cannot be opened, and a stream on port 1 that
        // cannot be reached. Rows 0 to 5 below index into this order.
        savePlaylist("Audio432850", base + "/live", "Radio", "stream", "sounds/chime.wav", "Chime", "asset",
                file.getPath(), "Song", "file", quietUrl, "Quiet", "stream",
                "sounds/missing.wav", "Missing", "asset", "http://127.0.0.1:1/live", "Gone", "stream");
        try {
            Screen<Audio432850> screen = new Screen<>(Audio432850.class);
            // The saved list replaces the default one, so row 0 is the first saved track.
            assertEquals("Radio", text(screen.rows().getChildAt(0), R.id.row_title));

            View info = trackInfo(screen, 0).findViewById(R.id.scrollview);
            // For a stream, the title text is the track title, a blank line, and the song read
            // from the status page.
            assertEquals("Radio\n\nSong on air", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

            info = trackInfo(screen, 1).findViewById(R.id.scrollview);
            assertEquals("Chime", text(info, R.id.title_text));
            // The asset has no artist tag registered, so its artist line is hidden rather than
            // left empty.
            assertFalse(shown(info, R.id.artist_text));

            info = trackInfo(screen, 2).findViewById(R.id.scrollview);
            assertEquals("Song", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));

            // A stream whose status page can not be read shows its title alone, and is not asked
            // again; one that can not be reached now is asked again next time.
            info = trackInfo(screen, 3).findViewById(R.id.scrollview);
            assertEquals("Quiet", text(info, R.id.title_text));
            assertFalse(shown(info, R.id.shoutcast_text));
            // lastBadHtml holds the URL of the last page that was fetched but could not be parsed.
            assertEquals(quietUrl, screen.activity.lastBadHtml);
            // Opening row 3 again makes no second request, so asked stays at 1.
            trackInfo(screen, 3);
            assertEquals(1, asked.get());
            // The unreachable stream still shows its title and leaves lastBadHtml unchanged, so a
            // failed connection is not recorded as an unreadable page.
            assertEquals("Gone", text(trackInfo(screen, 5).findViewById(R.id.scrollview), R.id.title_text));
            assertEquals(quietUrl, screen.activity.lastBadHtml);

            // An asset that can not be opened, and a lookup with no track, take the fallbacks.
            info = trackInfo(screen, 4).findViewById(R.id.scrollview);
            assertEquals("Missing", text(info, R.id.title_text));
            // Dialog 3 is asked for with no pending track, so it shows the failure toast and no
            // dialog is kept under that id.
            screen.activity.showDialog(3);
            Host.idle();
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen.activity).getDialogById(3));
        } finally {
            // Stopping both servers in finally frees their ports even when an assertion above
            // fails.
            server.stop(0);
            quiet.stop(0);
        }
    }

    @Test
    public void setsASoundThroughThePermissionStepsAndShares() throws Exception {
        // The sound files are copied to external storage, so the shadow must report it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denying the write settings app op forces the settings screen step before any sound can
        // be set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Screen<Audio432850> screen = new Screen<>(Audio432850.class);

        // The ringtone needs the write settings screen first, then the storage permission.
        screen.choose(0, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so when the activity checks again it
        // moves on to the storage permission with request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the grant is made in the shadow and
        // the result is delivered by hand.
        screen.activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        screen.host.run();
        assertTrue(new File(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getPath()).exists());

        // With both held, the notification and alarm sounds are set at once.
        screen.choose(1, 2);
        screen.choose(1, 3);
        // Bell comes from row 1, and each sound type is copied into its own folder under that
        // name.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getPath().endsWith("/Notifications/bell.wav"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).getPath().endsWith("/Alarms/bell.wav"));
        // Row 4 of the default list is refused as an alarm sound, with a toast.
        screen.choose(4, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        screen.choose(0, 4);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aConfigurationChangeKeepsTheTrackInfo() throws Exception {
        Screen<Audio432850> screen = new Screen<>(Audio432850.class);
        trackInfo(screen, 1);
        // Recreation destroys the activity that held the open info dialog for Bell.
        screen.recreate();

        // Robolectric does not restore managed dialogs itself; the framework's restore shows it.
        assertTrue(screen.activity.showingTrackInfo);
        screen.activity.showDialog(2);
        assertEquals("Bell", text(screen.dialog(2).findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("A short bell", text(screen.dialog(2).findViewById(R.id.scrollview), R.id.description_text));
        // The list loads again after recreation, still with five rows.
        assertEquals(5, screen.rows().getChildCount());

        // Turned while an asset's tags are read: the progress dialog is restored before the list
        // has loaded again.
        screen.activity.pendingTrackInfoItem = new AudioItem("sounds/chime.wav", AudioItem.TrackType.ASSET, "Chime", null);
        screen.controller.recreate();
        // The controller's recreate replaces the activity instance, so screen.activity is fetched
        // again before it is used.
        screen.activity = screen.controller.get();
        screen.activity.showDialog(3);
        Harness.until(() -> shadowOf(screen.activity).getDialogById(2) != null);
        assertEquals("Chime", text(screen.dialog(2).findViewById(R.id.scrollview), R.id.title_text));
    }
}
