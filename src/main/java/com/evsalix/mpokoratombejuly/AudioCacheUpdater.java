/*
 * Marks one downloaded track in a cache file and saves that file, on an IntentService worker
 * thread. It uses the live map from AudioCacheService when there is one, so the change shows up
 * there at once. Otherwise it reads the file through AudioCacheLoader.readCacheFile, and it always
 * writes through AudioCacheSaver.writeCacheFile, so the three services share one file format. Only
 * SET_DOWNLOADED intents are handled, and each one ends in exactly one broadcast: cancelled, error
 * or saved.
 */
package com.evsalix.mpokoratombejuly;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the file read from the app's private files, else a new map
 * when there is no such file. The map is written back, and the result goes out as a local
 * broadcast that echoes KEY (and, when saved, PATH, AUTOPLAY and AUTOPLAY_INTENT). It is started
 * as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private final static String ACTION_SET_DOWNLOADED = "com.evsalix.mpokoratombejuly.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String BROADCAST_PREFIX = "com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.";
    private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private final static String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * This key names the cache file to update; its string differs from the FILENAME key that the
     * loader and the saver use.
     */
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.evsalix.mpokoratombejuly.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = "com.evsalix.mpokoratombejuly.extra.KEY";
    private final static String EXTRA_PATH = "com.evsalix.mpokoratombejuly.extra.PATH";
    private final static String EXTRA_AUTOPLAY = "com.evsalix.mpokoratombejuly.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.evsalix.mpokoratombejuly.extra.AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed before a queued update has started; that update then
     * reports cancelled and writes nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with another action, or with none, is dropped without a broadcast.
        if ((intent == null) ||
                !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        // The flag is checked once, before any work; a cancelled update broadcasts only KEY, with
        // no PATH.
        if (cancelled) {
            broadcastIntent.setAction(BROADCAST_CANCELLED);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        try {
            // With a registered map, any statusListener set on it hears of the DOWNLOADED status,
            // and the saved file also holds everything else that map holds.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A map read here is never registered, so it is dropped after the write, and the
                // next update reads the file again.
                cacheMap = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.readCacheFile(this, fileName, cacheMap);
                } catch (FileNotFoundException e) {
                    // no such file yet: the new map becomes its first content
                }
            }
            // Only the last path segment is stored; AudioCacheMap.getPath joins it to
            // getDirectory, so it finds the file only when path lies in that folder.
            cacheMap.setFilename(key, new File(path).getName());
            // Both the flag and, through setStatus, the DOWNLOADED status are set before the
            // write, so the file stores both.
            cacheMap.setDownloaded(key, true);
            AudioCacheSaver.writeCacheFile(this, fileName, cacheMap);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        }
        // The extras below go only with the saved broadcast: AUTOPLAY is false when the start
        // intent lacked it, and AUTOPLAY_INTENT is added only when the start intent carried one.
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.putExtra(EXTRA_PATH, path);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
