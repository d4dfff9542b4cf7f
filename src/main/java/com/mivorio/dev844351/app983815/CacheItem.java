/*
 * Holds the changing state of one cached track: its status, whether the file is kept, the file's
 * path and a progress count. copy hands out a separate record with the same four values.
 */
package com.mivorio.dev844351.app983815;

/**
 * One record of the download cache, keyed by the track's URI in AudioCacheMap. fileName is the
 * absolute path of the downloaded file, and downloaded tells whether that file is kept.
 */
public class CacheItem {

    /**
     * Stored by name, so constants may be added but not renamed.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so later changes to either record do not reach the other. Both
     * records share the same fileName string, which cannot change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
