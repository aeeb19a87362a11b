/*
 * Keeps the per-uri cache records of one cache file in memory and serializes them for
 * AudioCacheLoader and AudioCacheSaver. Writers go through record, which creates a missing record
 * atomically, and readers go through getItem, which never returns null. Status changes reach
 * statusListener only through setStatus, and setDownloaded keeps the downloaded flag and the
 * DOWNLOADED status in step. createFilename names the files of downloaded tracks, and getPath
 * places them under a folder on external storage.
 */
package com.evsalix.mpokoratombejuly;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by uri. Loader, saver and updater threads read and
 * write it beside the main thread, so the records are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    /**
     * A single shared map with no records; anything written into it is seen by every user of
     * EMPTY.
     */
    public final static AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final static String DIRECTORY = "/Android/data/com.evsalix.mpokoratombejuly/files/audio_cache";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * These are volatile so that a listener set on one thread is seen by worker threads. setStatus
     * copies the listener to a local before its null check, so it can't turn null between the
     * check and the call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String uri) {
        // ConcurrentHashMap rejects null keys, so a null uri is answered here instead of being
        // passed on.
        return (uri != null) && items.containsKey(uri);
    }

    /**
     * The shared empty record when the uri has none.
     */
    public CacheItem getItem(String uri) {
        // Guarded for the same reason: get(null) on a ConcurrentHashMap throws.
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The record of uri, created when it has none.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            // Two threads may both miss the record. putIfAbsent lets only one new record into the
            // map and returns it to the other thread, so both update the same object.
            item = items.putIfAbsent(uri, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The listener hears of the change only when the status differs from the one held.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = record(uri);
        // Checking first stops repeated updates, such as setDownloaded(uri, true) twice, from
        // firing the listener twice.
        if (item.status == status) {
            return;
        }
        item.status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * A downloaded record gets the DOWNLOADED status; a record that loses the flag while
     * DOWNLOADED goes back to NONE. Any other status is left as it is.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = record(uri);
        // The flag is set before the status, so a listener fired by setStatus already sees it.
        item.downloaded = downloaded;
        if (downloaded) {
            setStatus(uri, CacheItem.Status.DOWNLOADED);
        } else if (item.status == CacheItem.Status.DOWNLOADED) {
            setStatus(uri, CacheItem.Status.NONE);
        }
    }

    public void setProgress(String uri, int progress) {
        // Progress lives only in memory, because write never stores it; a map read back from a
        // file starts every record at its default progress.
        record(uri).progress = progress;
    }

    public void setFilename(String uri, String fileName) {
        record(uri).fileName = fileName;
    }

    public String getPath(String uri) {
        // The path joins the directory to the stored file name and says nothing about whether the
        // file exists, which is why AudioService checks with File.exists.
        return getDirectory() + "/" + getItem(uri).fileName;
    }

    /**
     * The app's external files directory as a device gives it, with an audio_cache folder.
     */
    public String getDirectory() {
        // No Context is needed: the folder is the storage root plus DIRECTORY, worked out again on
        // each call.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + DIRECTORY;
    }

    /**
     * The uri's last path segment made safe for a file system, followed by a name-based UUID of
     * the whole uri, so that two uris never share a file, and then the segment's extension. For
     * example "http://host/a/Song 1.mp3?x=2" gives "Song_1_" + the UUID + ".mp3".
     */
    public String createFilename(String uri) {
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = uri.indexOf('#');
        // A '#' after the '?' is already cut off with the query, so only a fragment that comes
        // before any query moves end.
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        // Searching back from end - 1 finds the last '/' before the query, so slashes inside the
        // query don't count. With no slash the search returns -1 and the name starts at 0, and an
        // empty uri or one starting with '?' gives an empty name.
        String name = uri.substring(uri.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        // Only the last dot splits the name, so "a.b.mp3" gives the name "a.b" and the extension
        // ".mp3"; a name with no dot gets no extension.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // The 64-character cap applies only to the name part; the 36-character UUID and the
        // extension are added after it.
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        // nameUUIDFromBytes gives a version 3, MD5-based UUID, so the same uri always yields the
        // same file name.
        String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        // The replacement runs on the whole result, so the extension is cleaned too, while the
        // UUID's hex digits and hyphens pass through unchanged.
        return (name + "_" + id + extension).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Takes in every record of other. Where both hold a uri, other's record replaces this one's.
     */
    public void merge(AudioCacheMap other) {
        // The records are shared, not copied: afterwards both maps hold the same CacheItem
        // objects, and neither map's listener is told.
        items.putAll(other.items);
    }

    /**
     * Adds the records of a cache file written by write. The listeners hear nothing of them.
     */
    public void read(DataInputStream stream) throws IOException {
        // A zero or negative count adds nothing. A record in the file replaces a record already
        // held under the same uri.
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            String uri = stream.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = stream.readUTF();
            // Statuses are stored by enum name, so a file holding a name that Status lacks fails
            // here with IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(stream.readUTF());
            item.downloaded = stream.readBoolean();
            items.put(uri, item);
        }
    }

    /**
     * Writes the record count, then for each record its uri, file name, status name (modified
     * UTF-8 strings) and downloaded flag.
     */
    public void write(DataOutputStream stream) throws IOException {
        // Copying first makes the written count match the written entries even while other threads
        // add records to the live map.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        stream.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            stream.writeUTF(entry.getKey());
            stream.writeUTF(item.fileName);
            stream.writeUTF(item.status.name());
            stream.writeBoolean(item.downloaded);
        }
    }
}
