package com.mivorio.dev712667.app858675;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL. The service changes it on the main thread while
 * the saver, loader and updater services read or fill it on their own threads, so every access
 * is synchronized. Its file form is one line per entry: URL, state, pinned, progress and file
 * path, separated by tabs.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDelete(String key, String filePath, boolean ok);
    }

    /**
     * Both are read into a local first, because another thread may change them between the null
     * check and the call.
     */
    volatile CacheStatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing it leaves the map untouched.
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** Cached means the entry's file is kept (pinned), whatever its state. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.filePath;
    }

    public synchronized void setPath(String key, String path) {
        // A null path is stored as "", so equals and length on filePath always work.
        entry(key).filePath = path == null ? "" : path;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /** Creates the entry when needed; the status listener hears of every actual change. */
    public void setStatus(String key, CacheItem.CacheState status) {
        // The listener is called only after the lock is released, so a listener that calls back
        // into the map never runs under it.
        synchronized (this) {
            CacheItem item = entry(key);
            // An unchanged state creates the entry if it is missing but notifies no one.
            if (item.state == status)
                return;
            item.state = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setSaved(String key, boolean saved) {
        entry(key).pinned = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Cached files go to the app's own folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev712667.app858675/cache/audio").getAbsolutePath();
    }

    /** A path in getDirectory() named after the URL that no file and no other entry uses yet. */
    public synchronized String allocatePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        // isUsed also catches paths handed out but not written yet. If "a.mp3" is taken, the next
        // tries are "1_a.mp3", then "2_a.mp3".
        for (int i = 1; file.exists() || isUsed(file.getPath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    /**
     * Callers must hold this map's lock.
     */
    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path))
                return true;
        }
        return false;
    }

    /**
     * Takes the other map's entries, except where only this map keeps a file. When both keep a
     * different file for one URL, the other map's wins and this map's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is released before this one is taken, so the two locks are never
        // held together.
        Map<String, CacheItem> theirs = other.snapshot();
        Map<String, String> stale = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem item = e.getValue();
                // A pinned entry here stays unless the other one is pinned too. An unpinned or
                // missing entry here is simply replaced, and its file is not deleted.
                if (mine != null && mine.pinned) {
                    if (!item.pinned)
                        continue;
                    // An empty path has no file to delete, and an equal path means both entries
                    // use the same file.
                    if (!mine.filePath.equals(item.filePath) && mine.filePath.length() > 0)
                        stale.put(e.getKey(), mine.filePath);
                }
                // The stored item is a snapshot copy, so the two maps never share an item.
                items.put(e.getKey(), item);
            }
        }
        // Deletion starts only after the lock is released.
        for (final Map.Entry<String, String> e : stale.entrySet()) {
            new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // The callback in place when the result arrives is the one told.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null)
                        callback.onDelete(e.getKey(), e.getValue(), success);
                }
            }).execute(e.getValue());
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copy.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    /**
     * Callers must hold the lock; a missing key gets a new empty entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Writing from a snapshot keeps the lock free during I/O. Example line:
        // "KEY\tDOWNLOADED\ttrue\t100\tPATH".
        for (Map.Entry<String, CacheItem> e : snapshot().entrySet()) {
            CacheItem item = e.getValue();
            // Keys and paths must contain no tab or newline, because readFrom splits on them.
            writer.write(e.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t"
                    + item.progress + "\t" + item.filePath + "\n");
        }
        // Flushed but not closed; the caller owns and closes the stream.
        writer.flush();
    }

    void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty())
                continue;
            // The limit -1 keeps a trailing empty field. "K\tNONE\tfalse\t0\t" then gives five
            // fields with an empty path, where the default split would give four.
            String[] fields = line.split("\t", -1);
            try {
                CacheItem item = CacheItem.empty();
                // An unknown state name and a bad progress number both throw
                // IllegalArgumentException. parseBoolean never throws; anything but "true" reads
                // as false.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                // Each line is stored as soon as it is read, so lines before a bad one stay in the
                // map.
                synchronized (this) {
                    items.put(fields[0], item);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // Turns a malformed line into an IOException, so the loader and updater report
                // ERROR.
                throw new IOException("Bad cache index line: " + line, e);
            }
        }
    }
}
