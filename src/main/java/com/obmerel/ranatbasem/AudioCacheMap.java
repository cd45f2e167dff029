package com.obmerel.ranatbasem;

import android.os.Environment;

import com.obmerel.ranatbasem.AudioCacheListener.CacheStatusListener;
import com.obmerel.ranatbasem.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, by track URI, at most maxSize of them. Entries are kept in order
 * of last use; when one too many is added, the least recently used unpinned entry gives way (a
 * pinned one only when none is left), its file is deleted and the result is told to
 * deleteListener. Every state change is told to statusListener.
 * <p>
 * Files live in one folder on external storage, Android/data/com.obmerel.ranatbasem/cache/audio
 * (the app's own external cache folder, plus "audio"); an entry keeps only its file name there.
 * <p>
 * The map is written to and read from a text file, one entry a line, its fields separated by
 * tabs: URI, state, size, pinned, downloaded, file name. Every method is synchronized, as the
 * screen's refresh task and the services' worker threads use a map too.
 */
public class AudioCacheMap
{
    /**
     * Told the result of each file deleted for an entry that gave way.
     */
    public interface CacheDeleteListener
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int maxSize;
    /** Access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder on external storage. It may not exist yet.
     */
    public String getCachePath()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obmerel.ranatbasem/cache/audio").getPath();
    }

    /**
     * The path of the named file in the cache folder.
     */
    public String getCachePath(String filename)
    {
        return new File(getCachePath(), filename).getPath();
    }

    /**
     * A path in the cache folder for the URI: its last path segment, made safe as a file name,
     * behind the URI's hash, so the same URI always gets the same file.
     */
    public String createPath(String uri)
    {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getCachePath(Integer.toHexString(uri.hashCode()) + "_" + name);
    }

    public synchronized boolean isCached(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the entry was downloaded (or its download has just ended) and has a file name.
     * Whether the file is still on disk is for the caller to check.
     */
    public synchronized boolean hasFile(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && hasFile(item);
    }

    /**
     * The entry for the key, or the shared empty item.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key)
    {
        return getItem(key).state;
    }

    /**
     * The full path of the entry's file, "" when it has none.
     */
    public synchronized String getItemPath(String key)
    {
        String filename = getItem(key).filename;
        return (filename.length() > 0) ? getCachePath(filename) : "";
    }

    /**
     * The key of the entry whose file is at the path, "" when none is.
     */
    public synchronized String getItemKey(String path)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            String filename = entry.getValue().filename;
            if (filename.length() > 0 && getCachePath(filename).equals(path))
                return entry.getKey();
        }
        return "";
    }

    /**
     * READY is a file found on disk or one just deleted: the downloaded flag records which, so
     * the entry keeps or loses its file.
     */
    public synchronized void setItemState(String key, CacheState state)
    {
        CacheItem item = getOrCreate(key);
        if (item == null)
            return;
        boolean downloaded = item.downloaded;
        if (state == CacheState.READY)
        {
            String path = getItemPath(key);
            downloaded = path.length() > 0 && new File(path).exists();
        }
        if (item.state != state || item.downloaded != downloaded)
        {
            item.state = state;
            item.downloaded = downloaded;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setItemStateWithSize(String key, int size, CacheState state)
    {
        setItemSize(key, size);
        setItemState(key, state);
    }

    public synchronized void setItemSize(String key, int size)
    {
        CacheItem item = getOrCreate(key);
        if (item != null)
            item.size = size;
    }

    public synchronized void setItemPinned(String key, boolean pinned)
    {
        CacheItem item = getOrCreate(key);
        if (item != null)
            item.pinned = pinned;
    }

    /**
     * Keeps the file name of the path; the file is then looked for in the cache folder.
     */
    public synchronized void setItemPath(String key, String path)
    {
        CacheItem item = getOrCreate(key);
        if (item != null)
            item.filename = (path != null) ? new File(path).getName() : "";
    }

    /**
     * A changed flag is told to statusListener with the entry's state, so it counts as a change
     * to save.
     */
    public synchronized void setItemDownloaded(String key, boolean downloaded)
    {
        CacheItem item = getOrCreate(key);
        if (item != null && item.downloaded != downloaded)
        {
            item.downloaded = downloaded;
            if (statusListener != null)
                statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Takes in the other map's entries. Where both hold a key, the other's entry wins unless only
     * this map's entry has a file. The entries are shared, not copied: the other map is dropped
     * after a merge.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        synchronized (other)
        {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || hasFile(entry.getValue()) || !hasFile(mine))
                    items.put(entry.getKey(), entry.getValue());
            }
            trim(null);
        }
    }

    /**
     * Adds the entries in the file, in its order.
     */
    public synchronized void readFrom(File file) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] fields = line.split("\t", -1);
                if (fields.length < 6)
                    throw new IOException("Bad cache line: " + line);
                CacheItem item = new CacheItem();
                try
                {
                    item.state = CacheState.valueOf(fields[1]);
                    item.size = Integer.parseInt(fields[2]);
                }
                catch (IllegalArgumentException e)
                {
                    throw new IOException("Bad cache line: " + line, e);
                }
                item.pinned = Boolean.parseBoolean(fields[3]);
                item.downloaded = Boolean.parseBoolean(fields[4]);
                item.filename = fields[5];
                items.put(fields[0], item);
            }
        }
        finally
        {
            reader.close();
        }
        trim(null);
    }

    /**
     * Writes every entry to the file, least recently used first.
     */
    public synchronized void writeTo(File file) throws IOException
    {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.size + "\t" + item.pinned
                        + "\t" + item.downloaded + "\t" + item.filename + "\n");
            }
        }
        finally
        {
            writer.close();
        }
    }

    private static boolean hasFile(CacheItem item)
    {
        return (item.downloaded || item.state == CacheState.DOWNLOADED) && item.filename.length() > 0;
    }

    /**
     * The entry for the key, added when missing (null for a null or empty key). The new entry
     * itself never gives way to make room.
     */
    private CacheItem getOrCreate(String key)
    {
        if (key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Evicts entries past maxSize: unpinned ones first, least recently used first, never the kept
     * key. A file an evicted entry had is deleted and the result told to deleteListener.
     */
    private void trim(String keep)
    {
        while (items.size() > maxSize)
        {
            String victim = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                if (!entry.getKey().equals(keep) && (victim == null || !entry.getValue().pinned))
                {
                    victim = entry.getKey();
                    if (!entry.getValue().pinned)
                        break;
                }
            }
            if (victim == null)
                return;
            CacheItem item = items.remove(victim);
            if (item.filename.length() > 0)
            {
                File file = new File(getCachePath(item.filename));
                if (file.exists())
                {
                    boolean deleted = file.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleteResult(victim, file.getPath(), deleted);
                }
            }
        }
    }
}
