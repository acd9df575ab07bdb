/*
 * Runs AudioCacheService by sending it action intents through its controller and follows the local
 * broadcasts it and its helpers send, captured by a Harness. The shadow application only records
 * the services the app starts, so runNext builds the next recorded service from its intent, runs
 * it and waits for its reply. Tests must call it in the order the cache service starts its loader,
 * saver, downloader or updater. Two index file names let the tests switch the current cache file.
 * tearDown clears both entries in the static map registry after each test.
 */
package com.mivorio.dev712667.app858675;

import static com.mivorio.dev712667.app858675.Harness.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev712667.app858675.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * FILE_A and FILE_B are index files in the app's private file storage, written as one line per
     * URL with tab-separated fields.
     */
    private static final String FILE_A = "Audio432850_cache.dat";
    private static final String FILE_B = "Audio432704_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private Harness broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server gets a latch already counted down to zero and a one-slot array; neither is
        // read here.
        server = Harness.server(new CountDownLatch(0), new String[1]);
        url = Harness.url(server, "/song.mp3");
        // Every status, download, load and save reply from the service and its helpers is
        // recorded, so the names and the order of broadcasts can be asserted.
        broadcasts = new Harness(app, "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheUpdater.broadcast.SAVED");
        // The service is created but not started; each start call later reuses this same instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AudioCacheService.registerCacheMap(FILE_A, null);
        AudioCacheService.registerCacheMap(FILE_B, null);
    }

    /** Runs the next service the app started, as the device would, and waits for its reply. */
    private Intent runNext(String replyAction) throws Exception {
        Intent next = shadowOf(app).getNextStartedService();
        // Counting the existing replies first makes the wait hold for one new reply rather than
        // one already received.
        int count = broadcasts.all(replyAction).size();
        // The class comes from the intent's component, so a downloader, loader, saver or updater
        // can each be run this way.
        Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                .create().startCommand(0, 1);
        broadcasts.await(replyAction, count + 1);
        return next;
    }

    /**
     * The value's type picks the extra: a String or a Boolean. With a null value no extra is
     * added, as for LOAD_CACHE, and any other type throws ClassCastException.
     */
    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (value instanceof String)
            intent.putExtra(P + "extra." + extra, (String) value);
        else if (value != null)
            intent.putExtra(P + "extra." + extra, (Boolean) value);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private String read(String fileName) throws Exception {
        // Reads the whole index file with the platform default charset.
        return new String(Files.readAllBytes(app.getFileStreamPath(fileName).toPath()));
    }

    @Test
    public void downloadGoesThroughFileDownloaderIntoTheMap() throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        // The item is QUEUED as soon as the command runs, before any downloader has been started.
        assertEquals(CacheState.QUEUED, service.getItem(url).state);
        Intent request = runNext("AudioCache.broadcast.DOWNLOADED");

        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertEquals("audio/*", request.getStringExtra(P + "extra.ACCEPT_HEADER"));
        // Three status changes, queued, downloading and downloaded, come before the DOWNLOADED
        // reply.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADED"), broadcasts.names());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), Arrays.asList(
                broadcasts.received.get(0).getStringExtra(P + "extra.STATUS"),
                broadcasts.received.get(1).getStringExtra(P + "extra.STATUS"),
                broadcasts.received.get(2).getStringExtra(P + "extra.STATUS")));
        CacheItem item = service.getItem(url);
        assertTrue(item.pinned);
        assertEquals(request.getStringExtra(P + "extra.TO_PATH"), item.filePath);
        assertEquals(Harness.SIZE, new File(service.getFilePath(item.filePath)).length());
        // The downloaded file is put under the cache map's directory, and the item's path is the
        // one sent to the downloader as TO_PATH.
        assertTrue(item.filePath.startsWith(service.cacheMap.getDirectory()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndCanBeDeleted() throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        runNext("AudioCache.broadcast.DOWNLOADED");
        String path = service.getPath(url);

        start("DOWNLOAD", "FROM_URI", url);
        // A second download of a cached URL answers ALREADY_IN_CACHE with the same path and starts
        // no service.
        Harness.until(() -> broadcasts.all("AudioCache.broadcast.ALREADY_IN_CACHE").size() == 1);
        assertEquals(path, broadcasts.all("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", "FROM_URI", url);
        Intent deleted = broadcasts.await("AudioCache.broadcast.DELETED", 1);
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting removes the file but keeps the item, now READY, which is why isCached turns
        // false while getItem still finds it.
        assertEquals(CacheState.READY, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void saveCacheWritesTheIndexAndLoadCacheReadsIt() throws Exception {
        service.setCurrentFile(FILE_A);
        // FILE_A does not exist yet, so the loader answers FILE_NOT_FOUND.
        runNext("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.setStatus(url, CacheState.QUEUED);

        start("SAVE_CACHE", "FILENAME", FILE_A);
        runNext("AudioCache.broadcast.SAVED");
        // Each index line starts with the URL and its state name, separated by a tab.
        assertTrue(read(FILE_A).contains(url + "\tQUEUED"));
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());

        try (FileWriter writer = new FileWriter(app.getFileStreamPath(FILE_A), true)) {
            // The appended line uses the same field order as the line checked after a download in
            // the next test.
            writer.write("http://x/other.mp3\tDOWNLOADED\ttrue\t0\t/cache/other.mp3\n");
        }
        start("LOAD_CACHE", null, null);
        runNext("AudioCache.broadcast.LOADED");
        assertEquals("/cache/other.mp3", service.getPath("http://x/other.mp3"));
        // Loading adds the appended entry and keeps the QUEUED one that was already in the map.
        assertEquals(CacheState.QUEUED, service.getItem(url).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.setCurrentFile(FILE_A);
        runNext("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.download(url);
        // The downloader's intent is kept but not run, so that it finishes only after the current
        // file has changed.
        Intent download = shadowOf(app).getNextStartedService();
        // Switching files starts a saver for FILE_A and then a loader for FILE_B, run here in that
        // order.
        service.setCurrentFile(FILE_B);
        runNext("AudioCacheSaver.broadcast.SAVED");
        runNext("AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        Harness.until(() -> shadowOf(app).peekNextStartedService() != null);
        // The finished download belongs to FILE_A, which is no longer current, so the updater
        // records it in FILE_A's file and registered map.
        assertEquals(AudioCacheUpdater.class.getName(), runNext("AudioCache.broadcast.DOWNLOADED").getComponent().getClassName());
        String path = download.getStringExtra(P + "extra.TO_PATH");
        assertEquals(path, broadcasts.all("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(read(FILE_A).contains(url + "\tDOWNLOADED\ttrue\t0\t" + path));
        assertTrue(AudioCacheService.getCacheMap(FILE_A).isCached(url));
        // The current map for FILE_B never receives the URL.
        assertFalse(service.contains(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void setCurrentFileSwitchesAndMergeAndDeleteMerges() throws Exception {
        // A status set before any file is chosen stays in the map after FILE_A fails to load.
        service.setStatus(url, CacheState.QUEUED);
        service.setCurrentFile(FILE_A);
        runNext("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertTrue(service.contains(url));

        service.setCurrentFile(FILE_B);
        runNext("AudioCacheSaver.broadcast.SAVED");
        runNext("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertFalse(service.contains(url));
        // Switching away saved the entry into FILE_A before FILE_B's empty load cleared it from
        // the map.
        assertTrue(read(FILE_A).contains(url));

        // mergeAndDelete loads FILE_A's entries into the current map and then deletes the file.
        service.mergeAndDelete(FILE_A);
        runNext("AudioCache.broadcast.LOADED");
        assertEquals(CacheState.QUEUED, service.getItem(url).state);
        Harness.until(() -> !app.getFileStreamPath(FILE_A).exists());
        // With the file gone, a second merge starts no service.
        service.mergeAndDelete(FILE_A);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
