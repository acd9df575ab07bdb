/*
 * Runs the same screen checks against Audio432697 and Audio432701, one parameter row each, using
 * helpers from Audio432850Test. The first test checks that opening a screen writes its list to a
 * file named after it, and that a saved playlist replaces that list on the next open. The second
 * saves four tracks (a stream, an asset, a tagged file and a missing asset) and reads each one's
 * info dialog. A local status-page server counts how often the stream's status is asked for.
 */
package com.mivorio.dev712667.app858675;

import static com.mivorio.dev712667.app858675.Audio432850Test.savePlaylist;
import static com.mivorio.dev712667.app858675.Audio432850Test.shown;
import static com.mivorio.dev712667.app858675.Audio432850Test.text;
import static com.mivorio.dev712667.app858675.Audio432850Test.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio432697 and Audio432701, each opened in its host; their own track-info helpers at work. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Each row holds the screen name, the heading of the tag row for files, the metadata key whose
     * tag fills that row, and the heading shown for a stream.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Audio432697", "Genre", MediaMetadataRetriever.METADATA_KEY_GENRE, "Comment" },
                { "Audio432701", "Year", MediaMetadataRetriever.METADATA_KEY_YEAR, "Stream status" } });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends PlaylistScreen> type;
    private final String name, thirdHeading, fourthHeading;
    private final int thirdKey;

    public PlaylistScreensTest(String name, String thirdHeading, int thirdKey, String fourthHeading) throws Exception {
        this.name = name;
        // Looked up by name, so a row's name must be a PlaylistScreen subclass in the app package.
        this.type = Class.forName(Harness.P + name).asSubclass(PlaylistScreen.class);
        this.thirdHeading = thirdHeading;
        this.thirdKey = thirdKey;
        this.fourthHeading = fourthHeading;
    }

    @Test
    public void itsManagerExpandsSavesAndLoadsItsList() throws Exception {
        Screen<? extends PlaylistScreen> screen = new Screen<>(type);
        assertEquals(4, screen.rows().getChildCount());
        assertEquals("tick", text(screen.rows().getChildAt(1), R.id.row_title));
        // Opening the screen has saved its list to a file named after it.
        assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());

        // The one-track list saved here replaces the list on the next open.
        savePlaylist(name, "sounds/chime.wav", "Saved chime", "asset");
        screen = new Screen<>(type);
        assertEquals(1, screen.rows().getChildCount());
        assertEquals("Saved chime", text(screen.rows().getChildAt(0), R.id.row_title));
    }

    @Test
    public void trackInfoForAStreamAnAssetAndAFileAndItsFallbacks() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The first request gets the status line; every later request gets the second page, which
        // is not a status.
        HttpServer server = Harness.statusPage(asked, 200, "<html><body>5,1,9,100,4,128,Song on air</body></html>",
                "<html><body>not a status</body></html>");
        File file = new File(app.getFilesDir(), "song.mp3");
        file.createNewFile();
        // The empty file gets only this one tag, set on the shadow retriever, so its tag row reads
        // Tagged.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), thirdKey, "Tagged");
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        // Order sets the indexes used below: 0 the stream, 1 the asset, 2 the file, 3 the missing
        // asset.
        savePlaylist(name, stream, "Radio", "stream", "sounds/chime.wav", "Chime", "asset",
                file.getPath(), "Song", "file", "sounds/missing.wav", "Missing", "asset");
        try {
            Screen<? extends PlaylistScreen> screen = new Screen<>(type);

            View info = trackInfo(screen, 0).findViewById(R.id.scrollview);
            assertEquals("Radio\n\nSong on air", text(info, R.id.title_text));
            assertEquals(fourthHeading, text(info, R.id.shoutcast_heading));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));

            info = trackInfo(screen, 1).findViewById(R.id.scrollview);
            assertEquals("Chime", text(info, R.id.title_text));
            // An asset shows no tag row.
            assertFalse(shown(info, R.id.year_text));

            info = trackInfo(screen, 2).findViewById(R.id.scrollview);
            assertEquals(thirdHeading, text(info, R.id.year_heading));
            assertEquals("Tagged", text(info, R.id.year_text));

            // A status page that can not be read keeps the stream from being asked again.
            info = trackInfo(screen, 0).findViewById(R.id.scrollview);
            assertEquals("Radio", text(info, R.id.title_text));
            // The count stays at 2: the one status line plus the unreadable page.
            trackInfo(screen, 0);
            assertEquals(2, asked.get());

            // An asset that can not be opened, and a lookup with no track, take the fallbacks.
            info = trackInfo(screen, 3).findViewById(R.id.scrollview);
            assertEquals("Missing", text(info, R.id.title_text));
            screen.activity.showDialog(3);
            Host.idle();
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }
}
