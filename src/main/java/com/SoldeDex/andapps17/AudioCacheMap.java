/*
 * Keeps download bookkeeping per episode uri in a LinkedHashMap kept in access order, so eviction
 * starts from the least recently read or written entry. Every accessor holds the object's lock;
 * setters go through entry(), which creates missing entries and may evict others. Status changes
 * reach statusListener after the lock is released. save and checkFile copy entries under the lock
 * and do their file I/O outside it, one versioned binary record per entry.
 */
package com.SoldeDex.andapps17;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one entry per episode uri, at most capacity entries. When it is full the
 * least recently used entry that is not pinned is dropped and its downloaded file deleted. The
 * index is saved to and read from a file in the app's private storage.
 */
public class AudioCacheMap {

    /**
     * Told the key, the file path and the File.delete result for each evicted entry whose file
     * existed.
     */
    public interface EvictionListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Shared placeholder with the default capacity and no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first in each index file; checkFile rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Set by package code; called by setStatus and setProgressWithStatus outside the lock.
     */
    CacheControl.StatusListener statusListener;
    EvictionListener evictionListener;

    private final int capacity;
    /**
     * The third argument true selects access order: get and put move an entry to the end, so the
     * iterator yields the least recently used entry first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    /**
     * @return the entry for key, created if the cache does not know it yet
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The name is computed before the put, while the key is still unknown, so fileNameOf
            // builds a fresh one.
            item.fileName = fileNameOf(key);
            items.put(key, item);
            // The put may push the size one over capacity.
            evictIfFull();
        }
        return item;
    }

    /**
     * @return the name of the episode's file in the cache directory; an unknown episode gets a
     * name made from a hash of its uri and the uri's last segment
     */
    private String fileNameOf(String key) {
        // In this access-ordered map get counts as a use and moves a known entry to the end of the
        // order.
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // For example, a uri ending in "/ep 1.mp3" gives the segment "ep_1.mp3", prefixed with the
        // hex hash of the whole uri and an underscore, which keeps uris with the same last segment
        // apart.
        return Integer.toHexString(key.hashCode()) + "_" + new File(key).getName().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private void evictIfFull() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once the size is back at capacity or every entry was visited; pinned entries are
        // skipped, so with capacity 2 and A(pinned), B, C in that order, B is removed.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            if (!eldest.getValue().pinned) {
                // Removing through the iterator keeps the iteration valid while the map shrinks.
                it.remove();
                File file = new File(getCacheDirectory(), eldest.getValue().fileName);
                // delete() runs inside the listener call, so it happens only when the file exists
                // and a listener is set.
                if (file.exists() && evictionListener != null) {
                    evictionListener.onDeleteResult(eldest.getKey(), file.getPath(), file.delete());
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Copies the entries of other into this cache; those of other win
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // other's entries are copied under its own lock first, so the two locks are never held at
        // once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                // The CacheItem objects themselves are put here, so both maps then hold the same
                // instances.
                items.put(e.getKey(), e.getValue());
            }
            evictIfFull();
        }
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * @return true if the episode was downloaded and its file not deleted since
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // A pinned entry counts as having its file whatever its state.
        return item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public String getCacheDirectory() {
        // A fixed path under external storage, needing no Context.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.SoldeDex.andapps17/files/audio_cache").getPath();
    }

    public synchronized String getFileName(String key) {
        return fileNameOf(key);
    }

    public synchronized String getFilePath(String key) {
        return new File(getCacheDirectory(), fileNameOf(key)).getPath();
    }

    public synchronized String getTempPath(String key) {
        // Downloads go to the final path plus ".part" until they finish.
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept; the directory always comes from getCacheDirectory().
        entry(key).fileName = new File(path).getName();
    }

    public synchronized void setReady(String key, boolean ready) {
        entry(key).ready = ready;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as the shared empty item without adding an entry, so reading never
        // evicts.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is called after the lock is released, so other threads are not held up by it.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    /**
     * Writes the index to a temporary file first and renames it, so a cancelled or failed save
     * leaves the previous file whole.
     */
    public void save(Context context, String fileName, Cancellable cancel) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // Snapshot under the lock; the file is written without holding it.
            entries = new ArrayList<>(items.entrySet());
        }
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            // The count covers all entries even if a cancel ends the loop early; such a file is
            // deleted below and never renamed into place.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries) {
                if (cancel.isCancelled()) {
                    break;
                }
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.tempPath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeBoolean(item.ready);
                out.writeInt(item.progress);
            }
        }
        finally {
            out.close();
        }
        // A cancelled save deletes the temp file silently; a failed rename deletes it and throws.
        if (cancel.isCancelled() || !temp.renameTo(file)) {
            temp.delete();
            if (!cancel.isCancelled()) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Reads the entries of an index file into this cache
     * @throws FileNotFoundException if there is no such file
     */
    public void checkFile(Context context, String fileName, Cancellable cancel) throws IOException {
        // openFileInput throws FileNotFoundException for an absent file, which callers handle
        // apart from other errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            int count = in.readInt();
            // Entries are collected apart first, so a cancel or a read error midway leaves this
            // cache unchanged.
            LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();
            for (int i = 0; i < count && !cancel.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.tempPath = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown state name; the catch
                // below turns it into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.ready = in.readBoolean();
                item.progress = in.readInt();
                read.put(key, item);
            }
            if (!cancel.isCancelled()) {
                synchronized (this) {
                    // Read entries replace same-keyed ones and become the most recently used;
                    // eviction then runs once.
                    items.putAll(read);
                    evictIfFull();
                }
            }
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        finally {
            in.close();
        }
    }
}
