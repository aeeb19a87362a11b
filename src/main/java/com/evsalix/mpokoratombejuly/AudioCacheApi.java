/*
 * Declares only the listener type that AudioCacheMap.setStatus calls when a record's status
 * actually changes.
 */
package com.evsalix.mpokoratombejuly;

/**
 * What the audio cache offers its users. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told each time a cache record's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
