package com.mivorio.dev712667.app858675;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file, in the form AudioCacheLoader
 * reads, and reports SAVED, CANCELLED or ERROR with the file name. It is started as a foreground
 * service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev712667.app858675.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev712667.app858675.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered in onCreate, before any intent is handled, because a service started as a
        // foreground service must call startForeground soon after starting.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    /** The notification the saver and the updater show while they write a cache file. */
    static Notification notification(Context context) {
        // On Android 8 and later the notification shows only if a channel with the id
        // "audio_cache" exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onDestroy() {
        // The flag is checked only before the write starts; a write already under way runs to the
        // end.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A file name with no registered map gives ERROR and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stays the result for both a missing map and a failed write.
        String result = BROADCAST_ERROR;
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (map != null) {
            // MODE_PRIVATE replaces the file's old contents.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only the file name is echoed.
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
