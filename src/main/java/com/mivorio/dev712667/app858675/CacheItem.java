package com.mivorio.dev712667.app858675;

/**
 * One entry of the audio cache: the state of a track's download or playback, where its file is,
 * and whether the file is kept (pinned).
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Empty rather than null when there is no file.
     */
    public String filePath = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A separate item with the same fields, so changes to the copy do not reach the cache's entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.filePath = filePath;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
