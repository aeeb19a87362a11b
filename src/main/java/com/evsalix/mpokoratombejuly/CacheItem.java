/*
 * Mutable status record for one cached uri; the fields are volatile so writes on one thread are
 * seen on others, though the four are never updated together as one step.
 */
package com.evsalix.mpokoratombejuly;

/**
 * The cache record of one uri: whether its file is downloaded, the file's name in the cache
 * directory, and the item's download or playback status.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Every caller of empty gets this same object, so writing its fields would change them for all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile boolean downloaded;
    public volatile Status status = Status.NONE;
    public volatile String fileName = "";
    public volatile int progress;

    /**
     * One shared record for a uri that has none. It is never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
