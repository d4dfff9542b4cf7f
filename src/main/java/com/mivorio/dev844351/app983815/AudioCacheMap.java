/*
 * Records are created lazily by entry through putIfAbsent, so two threads setting the same new URI
 * share one record, while readers use find and never create one. save and load turn the map into a
 * versioned binary file and back behind one static lock. mergeFrom takes a loaded map into this
 * one. Both listeners are read into a local before they are called, so a field changed on another
 * thread cannot be null at the call.
 */
package com.mivorio.dev844351.app983815;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev844351.app983815.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by URI. The map is shared with the saver, loader and
 * updater services through AudioCacheService.getCacheMap and is read and changed from their worker
 * threads, so the records sit in a ConcurrentHashMap and each is changed under its own lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first by save and checked first by load; a file with any other value is refused with
     * an IOException.
     */
    private static final int FILE_VERSION = 1;
    /**
     * Static, so saves and loads of every map and file in this process run one at a time, not only
     * those of one file.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * May be null; setKept then deletes the file without telling anyone.
     */
    DeleteListener deleteListener;
    /**
     * Null unless set from outside; when set, it hears every setStatus on the caller's thread.
     */
    CacheStatusSource.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A null URI gives null here instead of the NullPointerException that ConcurrentHashMap.get
     * throws for a null key.
     */
    private CacheItem find(String uri) {
        return (uri != null) ? items.get(uri) : null;
    }

    /**
     * Get-or-create: when two threads race, putIfAbsent keeps the first record and the other
     * thread adopts it, so both lock and change the same object. A null uri throws from
     * ConcurrentHashMap.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(uri, item);
            if (old != null) {
                item = old;
            }
        }
        return item;
    }

    public boolean hasEntry(String uri) {
        return find(uri) != null;
    }

    public boolean hasFile(String uri) {
        CacheItem item = find(uri);
        // A record that exists but is not marked downloaded counts as having no file.
        return item != null && item.downloaded;
    }

    /**
     * For a URI with a record, the path of its file. Any other argument is taken as a file name as
     * stored in CacheItem.fileName: an absolute path is returned as it is. Otherwise "".
     */
    public String getFilePath(String key) {
        CacheItem item = find(key);
        if (item != null) {
            return item.fileName;
        }
        // For example, with no record "/sdcard/a.mp3" comes back unchanged, while "a.mp3", "" and
        // null all give "".
        return (key != null && key.length() > 0 && new File(key).isAbsolute()) ? key : "";
    }

    /**
     * The file a download of the URI is written to: a name in getDirectory made from a hash of the
     * whole URI and the name the URI ends in, so it is the same on every call.
     */
    public String getDownloadPath(String uri) {
        // For example, a URI whose hashCode is 255 starts the name with "000000ff_"; a negative
        // hash prints as the eight hex digits of its two's complement.
        String name = String.format("%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's own directory for audio on external storage. It needs no Context, and only exists
     * once a download created it.
     */
    public String getDirectory() {
        // For example, the external storage root followed by
        // Android/data/com.mivorio.dev844351.app983815/files/Podcasts.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/"
                        + Environment.DIRECTORY_PODCASTS).getPath();
    }

    public void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        synchronized (item) {
            // A null path is stored as "" so that save's writeUTF never meets null, which would
            // throw.
            item.fileName = (path != null) ? path : "";
        }
    }

    /**
     * Creates the record if needed and tells statusListener, on the calling thread.
     */
    public void setStatus(String uri, Status status) {
        CacheItem item = entry(uri);
        // Only the field write is locked; the listener below runs after the lock is released, so a
        // listener calling back into the map does not hold this record.
        synchronized (item) {
            item.status = status;
        }
        CacheStatusSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public Status getStatus(String uri) {
        CacheItem item = find(uri);
        return (item != null) ? item.status : Status.NONE;
    }

    /**
     * A record that stops being kept gives up its file: the file is deleted here, on the calling
     * thread, and the outcome goes to deleteListener. A file that is already gone is not reported.
     */
    public void setKept(String uri, boolean kept) {
        CacheItem item = entry(uri);
        String path;
        synchronized (item) {
            // Only a downloaded record turning unkept yields a path; for example, setKept(uri,
            // true), or false on a record already false, deletes nothing.
            path = (item.downloaded && !kept) ? item.fileName : "";
            item.downloaded = kept;
        }
        // The delete runs after the lock is released, so the file I/O does not block other threads
        // using this record.
        if (path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(uri, path, deleted);
            }
        }
    }

    /**
     * Only records that exist keep a position; for any other key this does nothing.
     */
    public void setProgress(String key, int progress) {
        // Uses find, not entry, so a progress update never creates a record.
        CacheItem item = find(key);
        if (item != null) {
            synchronized (item) {
                item.progress = progress;
            }
        }
    }

    /**
     * A copy of the record, or CacheItem.empty() when there is none. Never null.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        if (item == null) {
            return CacheItem.empty();
        }
        synchronized (item) {
            // Copied under the record's lock, so the caller gets fields that were all set
            // together.
            return item.copy();
        }
    }

    /**
     * Takes in the records of other, which win over this map's. A record of other that has no file
     * keeps this map's file and kept flag, so a status set elsewhere does not lose a download.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Iterating a ConcurrentHashMap is weakly consistent: records other gains during the loop
        // may or may not be taken.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem incoming;
            synchronized (entry.getValue()) {
                incoming = entry.getValue().copy();
            }
            CacheItem mine = items.get(entry.getKey());
            // For example, if this map holds a downloaded record with "/x.mp3" and other's record
            // has only a status, the result keeps "/x.mp3" and downloaded true with other's status
            // and progress.
            if (mine != null && !incoming.downloaded && incoming.fileName.length() == 0) {
                synchronized (mine) {
                    incoming.downloaded = mine.downloaded;
                    incoming.fileName = mine.fileName;
                }
            }
            // A copy goes in, so later changes to other's record do not reach this map.
            items.put(entry.getKey(), incoming);
        }
    }

    /**
     * Writes the records to a temporary file that then replaces the file, so a reader never sees
     * half a file. Writers of the same file take turns.
     */
    void save(File file) throws IOException {
        synchronized (FILE_LOCK) {
            // The temp file sits beside the target, so renameTo stays within one directory.
            File temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
            try {
                out.writeInt(FILE_VERSION);
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    synchronized (item) {
                        // Each record is preceded by true; the final false ends the list that
                        // load's while loop reads.
                        out.writeBoolean(true);
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.status.name());
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.fileName);
                        out.writeInt(item.progress);
                    }
                }
                out.writeBoolean(false);
            } finally {
                // The stream is closed even when a write throws, and the exception then skips the
                // rename, so the old file stays in place.
                out.close();
            }
            // On a failed rename the temp file is removed and the previous file is left as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Reads a file written by save into a new map without listeners. A status name this version
     * does not know reads as NONE.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version: " + file);
                }
                // A truncated file ends in EOFException, which is an IOException, and no map is
                // returned.
                while (in.readBoolean()) {
                    CacheItem item = new CacheItem();
                    String uri = in.readUTF();
                    String status = in.readUTF();
                    for (Status s : Status.values()) {
                        if (s.name().equals(status)) {
                            item.status = s;
                        }
                    }
                    item.downloaded = in.readBoolean();
                    item.fileName = in.readUTF();
                    item.progress = in.readInt();
                    // Put directly, with no listener calls, since the new map has none.
                    map.items.put(uri, item);
                }
            } finally {
                in.close();
            }
        }
        return map;
    }
}
