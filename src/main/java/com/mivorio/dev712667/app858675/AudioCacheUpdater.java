/*
 * Records a finished download in a cache file other than the current one, on the service's worker
 * thread. It accepts only the SET_DOWNLOADED action. It finds the target map, marks the key as a
 * pinned, downloaded entry at the given path, and rewrites the whole file. Any IOException,
 * whether from reading or writing, leaves the result at ERROR. It runs in the foreground with the
 * saver's notification.
 */
package com.mivorio.dev712667.app858675;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY at PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): in the map registered under that name if there is one, else in the
 * file's own entries, and saves the file. The reply echoes the request's extras, so KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT reach AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev712667.app858675.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712667.app858675.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev712667.app858675.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev712667.app858675.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev712667.app858675.extra.PATH";

    /**
     * Set by onDestroy; a request that sees it changes neither map nor file.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without sending any broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;
        try {
            // A registered map is changed in place, so the new entry is in memory as well as in
            // the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file leaves the map empty, while a malformed line throws IOException
                // and ends in ERROR.
                try (InputStream in = openFileInput(fileName)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A file not saved yet starts empty.
                }
            }
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                // setPath and setSaved create the entry if needed. setStatus runs last, so a
                // status listener hears of DOWNLOADED only after the path and pinned flag are set.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setSaved(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Every entry of the map is written, not only this key, and MODE_PRIVATE replaces
                // the file's old content.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                // This line is reached only if the stream also closed without error, because a
                // failure on close goes to the catch.
                result = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the receiver learns which key and path were recorded.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
