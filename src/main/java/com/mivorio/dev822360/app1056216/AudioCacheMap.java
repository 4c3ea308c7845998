package com.mivorio.dev822360.app1056216;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's record: one CacheItem per track uri (the key). The screens' tasks read and
 * set it off the main thread while the services use it on the main thread, so the items sit in a
 * concurrent map. It is kept in a JSON file among the app's files.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean wasDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Hears every status set through setStatus. */
    public ActionTask.StatusListener statusListener;
    public DeleteResultListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return (key == null) ? null : items.get(key);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's items; where both know a key, the other's item wins. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /** The key's item, or an empty one that belongs to no map. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isKnown(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return (item != null) && item.cached;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Files are kept in the cache folder only, so an item keeps just the file's name. The path is
     * built on use, which also follows the folder when the storage moves.
     */
    public void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /** The path of a key's file, or of a file name from a CacheItem; "" for neither. */
    public String getPath(String keyOrFileName) {
        CacheItem item = find(keyOrFileName);
        String name = (item != null) ? item.fileName : keyOrFileName;
        if ((name == null) || (name.length() == 0) || (name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getCacheDir(), name).getPath();
    }

    /** The app's own folder on external storage (no permission needed from Android 4.4 on). */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev822360.app1056216/cache/audio").getPath();
    }

    /** A path in the cache folder for the key: its hash keeps two files of one name apart. */
    public String makePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDir(), name).getPath();
    }

    /** Adds the items of the app file fileName; a missing file throws FileNotFoundException. */
    public void load(Context context, String fileName, DownloadTask task) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while (((line = reader.readLine()) != null) && !task.isCancelled()) {
                text.append(line);
            }
        }
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text.toString());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("file");
                item.cached = entry.optBoolean("cached");
                item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
                item.progress = entry.optInt("progress");
                items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes all items to the app file fileName; a task cancelled first leaves the file as it was. */
    public void save(Context context, String fileName, DownloadTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("file", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task.isCancelled()) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            writer.write(json.toString());
        }
    }
}
