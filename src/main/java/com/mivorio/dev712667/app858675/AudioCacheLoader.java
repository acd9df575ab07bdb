/*
 * Loads a cache index on the service's worker thread. onHandleIntent opens the named app-private
 * file, parses it into a fresh map and, unless the service is shutting down, registers that map.
 * Each outcome is turned into one broadcast action and sent through the local broadcast manager.
 */
package com.mivorio.dev712667.app858675;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file name and reports back; the request's extras (FILENAME, MERGE_AND_DELETE) are echoed. The
 * file itself is never deleted here.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev712667.app858675.AudioCacheLoader.broadcast.CANCELLED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712667.app858675.extra.FILENAME";

    /**
     * Set by onDestroy and checked only after parsing, so a map read during shutdown is never
     * registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // No delete callback is given, so deletions this map triggers report to no one.
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from read or parse failures. readFrom turns a
            // malformed line into an IOException, which lands in ERROR.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filters for this reply to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The whole request bundle is copied, so the receiver can match the reply to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
