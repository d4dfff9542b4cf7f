/*
 * Keeps the two process-wide cache switches as static flags. isCachingAvailable combines the
 * caching switch with the external storage state.
 */
package com.mivorio.dev844351.app983815;

import android.os.Environment;

/**
 * Cache settings read by the cache service and the screens. Nothing changes them yet, so the
 * defaults apply: caching on, automatic download of queued records off. The cache directory is on
 * external storage (see AudioCacheMap.getDirectory), so caching is available only while that is
 * mounted.
 */
public final class CachePrefs {

    /**
     * Both flags are volatile, so a write on one thread is seen by readers on any other thread.
     */
    static volatile boolean cachingEnabled = true;
    static volatile boolean autoDownloadEnabled = false;

    private CachePrefs() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    public static boolean isCachingAvailable() {
        // The storage state is checked again on every call, so unmounting turns caching off
        // without touching cachingEnabled.
        return cachingEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
