/*
 * Runs FileDownloader against a local HTTP server made by Harness and follows the downloader's
 * broadcasts through a second Harness. The gate latch is handed to the server and counted down in
 * tearDown and in the cancel test, so a slow download started there ends only after the gate
 * opens. accept holds the Accept header that the server saw, which is asserted after the first
 * download. Every test writes into a downloads folder under the cache directory and checks how
 * many files are left there.
 */
package com.mivorio.dev712667.app858675;

import static com.mivorio.dev712667.app858675.Harness.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Starts at one and is counted down once per test in tearDown, plus once more in the cancel
     * test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final String[] accept = new String[1];
    private HttpServer server;
    private Harness broadcasts;
    private File folder;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        server = Harness.server(gate, accept);
        Context context = RuntimeEnvironment.getApplication();
        broadcasts = new Harness(context, "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
        folder = new File(context.getCacheDir(), "downloads");
        folder.mkdirs();
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    /**
     * Each request asks for audio and rejects text/html, with OVERWRITE false. TO_PATH may be a
     * folder or a full file path.
     */
    private Intent request(String path, String toPath) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", Harness.url(server, path))
                .putExtra(P + "extra.TO_PATH", toPath)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
                .putExtra(P + "extra.OVERWRITE", false)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
    }

    @Test
    public void downloadsIntoFolderWithProgress() {
        // TO_PATH is the folder, so the file takes its name from the URL's last segment, song.mp3.
        controller.withIntent(request("/song.mp3", folder.getPath())).startCommand(0, 1);

        Intent done = broadcasts.await("FileDownloader.broadcast.DOWNLOADED", 1);
        // One DOWNLOADING, two PROGRESS and one DOWNLOADED broadcast arrive in this order.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), broadcasts.names());
        File file = new File(folder, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Harness.SIZE, file.length());
        assertEquals("audio/*", accept[0]);
        Intent progress = broadcasts.all("FileDownloader.broadcast.PROGRESS").get(1);
        // The second progress report has reached at least 4 MiB, that is 4 × 1024 × 1024 =
        // 4,194,304 bytes, and it carries the full SIZE as its total.
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 4 * 1024 * 1024);
        assertEquals(Harness.SIZE, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Only the finished file is left in the folder.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void unacceptableTypeAndHttpErrorLeaveNoFile() {
        // The first request names a file path and the second a folder; start IDs 1 and 2 keep the
        // two commands apart.
        controller.withIntent(request("/page.mp3", new File(folder, "page.mp3").getPath())).startCommand(0, 1);
        controller.withIntent(request("/missing.mp3", folder.getPath())).startCommand(0, 2);

        broadcasts.await("FileDownloader.broadcast.ERROR", 2);
        // Error messages name the refused MIME type and the HTTP status code.
        assertTrue(broadcasts.all("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.all("FileDownloader.broadcast.ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(broadcasts.names().contains("DOWNLOADED"));
        // Neither failure leaves a file behind, including a partial one.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        Intent request = request("/slow.mp3", folder.getPath());
        controller.withIntent(request).startCommand(0, 1);
        broadcasts.await("FileDownloader.broadcast.DOWNLOADING", 1);
        // Waiting for the partial file makes sure the transfer is running when the cancel arrives.
        Harness.until(() -> folder.list().length == 1);

        // The cancel command names the download by its FROM_URI and carries a fresh timestamp.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", request.getStringExtra(P + "extra.FROM_URI"))
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())).startCommand(0, 2);

        Intent cancelled = broadcasts.await("FileDownloader.broadcast.CANCELLED", 1);
        assertEquals(request.getStringExtra(P + "extra.FROM_URI"), cancelled.getStringExtra(P + "extra.FROM_URI"));
        // After cancelling, the service stops itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // The server is released only after destroy, so the held transfer ends once the download
        // is already cancelled, and the partial file must then disappear.
        gate.countDown();
        Harness.until(() -> folder.list().length == 0);
        assertFalse(broadcasts.names().contains("DOWNLOADED"));
    }
}
