package com.mivorio.dev712667.app858675;

import android.os.Environment;

/**
 * Whether the audio cache can be used: its files live on external storage.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isAllowed() {
        // Only storage mounted read-write counts; read-only media is refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start whenever the cache itself can be written. */
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
