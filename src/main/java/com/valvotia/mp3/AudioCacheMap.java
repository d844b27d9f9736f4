package com.valvotia.mp3;

import android.content.Context;
import android.os.Environment;

import com.valvotia.mp3.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: track url to CacheItem. The screens' sync tasks, the saver's worker thread and
 * the service share one map, so every access is synchronized. Past its capacity the least recently
 * used item is dropped, and its saved file is deleted and reported to the deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Stands for "no cache"; the service replaces it before it stores anything. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** A download is written to its file path plus this suffix and renamed when complete. */
    static final String PARTIAL_SUFFIX = ".part";

    public DeleteListener deleteListener;
    /** Told of every edit: that is how the service notices changes that are not saved yet. */
    public ActionLoader.Listener cacheListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        File file = new File(getFilePath(key));
        if (item.saved && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null)
                deleteListener.onDeleted(key, file.getPath(), success);
        }
    }

    /**
     * Returns the item for key, adding a new one first if there is none.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = toFileName(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (cacheListener != null)
            cacheListener.onStateChanged(key, item.state);
    }

    public synchronized void setState(String key, CacheState state) {
        CacheItem item = edit(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * A saved item's file is the complete one, so its path moves from the partial file to it.
     */
    public synchronized void setFlag(String key, boolean saved) {
        CacheItem item = edit(key);
        String path = saved ? getFilePath(key) : item.path;
        if (item.saved != saved || !path.equals(item.path)) {
            item.saved = saved;
            item.path = path;
            changed(key, item);
        }
    }

    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy, or an empty item for a key that is not held.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressState(String key, int progress, CacheState state) {
        CacheItem item = edit(key);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = edit(key);
        if (!path.equals(item.path)) {
            item.path = path;
            changed(key, item);
        }
    }

    /**
     * The app's own folder on external storage, which the app may write without a permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Takes a url or an item's fileName: both give the same path, since a file name maps to
     * itself.
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), toFileName(key)).getPath();
    }

    public String getPartialPath(String key) {
        return getFilePath(key) + PARTIAL_SUFFIX;
    }

    private static String toFileName(String key) {
        return key.replaceAll("[^\\w.-]", "_");
    }

    /**
     * Copies the other map's items into this one; on the same key the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the index file fn in the app's files folder: one line an item, with its key, state
     * name, saved flag, file name, path and progress separated by tabs, least recently used first.
     */
    synchronized void save(Context context, String fn) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(fn, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.saved + "\t"
                        + item.fileName + "\t" + item.path + "\t" + item.progress + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads an index file written by save. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fn) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fn), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 6)
                    throw new IOException("Bad line in " + fn + ": " + line);
                CacheItem item = new CacheItem();
                item.state = CacheState.valueOf(fields[1]);
                item.saved = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.path = fields[4];
                item.progress = Integer.parseInt(fields[5]);
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad line in " + fn, e);
        } finally {
            reader.close();
        }
        return map;
    }
}
