package com.RaldaRa.FaisalAbdulKarim;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by their download path (the URI), at most size of them. When the
 * map is full, the least recently used item goes, its cached file is deleted and deleteListener is
 * told. Every change of an item is reported to statusListener with the key and the item's state.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean wasDeleted);
    }

    /**
     * Placeholder for a missing cache. Its size is 0, so it never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheListener.StatusListener statusListener;

    public volatile DeleteListener deleteListener;

    private final int size;

    /**
     * In access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;

        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size)
                    return false;

                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only an item whose file exists is deleted and reported.
     */
    private void deleteFile(String key, CacheItem item) {
        if (item.filename.length() <= 0)
            return;

        File file = new File(getDirectory(), item.filename);
        if (!file.exists())
            return;

        boolean wasDeleted = file.delete();

        DeleteListener listener = deleteListener;
        if (listener != null)
            listener.onFileDeleted(key, file.getPath(), wasDeleted);
    }

    private void reportStatus(String key, CacheItem.ItemState state) {
        CacheListener.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * Adds a READY item for an unknown key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    public void setCached(String key, boolean cached) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item.cached == cached)
                return;

            item.cached = cached;
        }

        reportStatus(key, item.state);
    }

    public void setState(String key, CacheItem.ItemState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == state)
                return;

            item.state = state;
        }

        reportStatus(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item.progress == progress)
                return;

            item.progress = progress;
        }

        reportStatus(key, item.state);
    }

    public void setProgressAndState(String key, int progress, CacheItem.ItemState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if ((item.progress == progress)
                    && (item.state == state))
                return;

            item.progress = progress;
            item.state = state;
        }

        reportStatus(key, state);
    }

    /**
     * Setting a name reports no status change: the item's state stays as it is.
     */
    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = (filename != null) ? filename : "";
    }

    /**
     * Returns CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * The cache directory plus the item's file name, whether or not the file exists yet. Empty
     * when the item has no file name.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null)
                || (item.filename.length() <= 0))
            return "";

        return new File(getDirectory(), item.filename).getPath();
    }

    /**
     * Where the item is played from: its cached file while it is cached, else the key itself.
     */
    public String getItemPath(String key) {
        return isCached(key)
                ? getCachedPath(key)
                : key;
    }

    /**
     * A folder on external storage, so no Context is needed.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The key's last path segment, without query or fragment. A name that another item uses or
     * that an existing file has gets a number in front: "a.mp3", "1_a.mp3", "2_a.mp3" and so on.
     */
    public synchronized String generateFilename(String key) {
        String name = String.valueOf(key).replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() <= 0)
            name = "audio";

        String filename = name;
        for (int i = 1; isTaken(filename, key); i++)
            filename = i + "_" + name;

        return filename;
    }

    private boolean isTaken(String filename, String key) {
        if (new File(getDirectory(), filename).exists())
            return true;

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (filename.equals(entry.getValue().filename)
                    && !entry.getKey().equals(key))
                return true;
        }

        return false;
    }

    /**
     * Copies the other map's item states and progress into this one. Items this map lacks are
     * added whole, with their file name and cached flag. No status change is reported.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null)
                || (other == this))
            return;

        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    item = obtain(entry.getKey());
                    item.cached = from.cached;
                    item.filename = from.filename;
                }

                item.state = from.state;
                item.progress = from.progress;
            }
        }
    }

    /**
     * Writes every item, least recently used first, as JSON into the app's private file.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("state", item.state.name())
                            .put("progress", item.progress)
                            .put("cached", item.cached)
                            .put("filename", item.filename));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the app's private file into this map. Throws FileNotFoundException when there is no
     * such file, and IOException when it can't be read or parsed.
     */
    public void load(Context context, String filename) throws IOException {
        String text = readPrivateFile(context, filename);

        try {
            JSONArray array = new JSONArray(text);
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = obtain(json.getString("key"));
                    item.state = CacheItem.ItemState.valueOf(json.getString("state"));
                    item.progress = json.getInt("progress");
                    item.cached = json.getBoolean("cached");
                    item.filename = json.getString("filename");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The whole text of the app's private file. Also used by Playlist.PlaylistFile.
     */
    static String readPrivateFile(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line);
        }
        return text.toString();
    }
}
