/*
 * Marks holders of cache records, whose listener is told a record's key and its new status.
 */
package com.mivorio.dev844351.app983815;

/**
 * A holder of cache records whose status changes can be followed. AudioCacheService is one; the
 * screens keep a reference of this type.
 */
public interface CacheStatusSource {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status newStatus);
    }
}
