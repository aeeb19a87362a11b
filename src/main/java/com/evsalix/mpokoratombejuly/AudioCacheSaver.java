/*
 * Saves an in-memory cache map on a worker thread. The map is looked up by file name in
 * AudioCacheService only when the intent is handled, so the file gets the map's state at that
 * moment, not at the time of the request. onStartCommand puts the service in the foreground before
 * each intent is queued, and IntentService stops the service once the queue is empty. Each handled
 * request sends one broadcast: saved, cancelled or error. writeCacheFile and newNotification are
 * static, so AudioCacheUpdater uses the same file format and notification.
 */
package com.evsalix.mpokoratombejuly;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name. It is started as a foreground service, so it shows a notification while it runs.
 * The result goes out as a local broadcast that echoes FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private final static String BROADCAST_PREFIX = "com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.";
    private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private final static String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_FILENAME = "com.evsalix.mpokoratombejuly.extra.FILENAME";

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed before a queued save has started; that save then
     * reports cancelled and writes nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground service that writes a cache file, on the channel that
     * AudioCacheService creates.
     */
    static Notification newNotification(Context context) {
        // The notification is ongoing and has no timestamp, so the user can't swipe it away while
        // the write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    static void writeCacheFile(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE overwrites an existing file of that name instead of appending, so the file
        // holds the records of a single write.
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)))) {
            cacheMap.write(stream);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, before IntentService queues the intent, so the notification
        // shows at once; the same id is reused, so several saves share one notification.
        startForeground(R.id.audio_cache_saver_notification, newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A name with no registered map gets the error broadcast, and nothing is written, so an
        // existing file of that name stays as it is.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result;
        if (cacheMap == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                writeCacheFile(this, fileName, cacheMap);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        // Every non-null intent gets exactly one broadcast, so a receiver waiting on a FILENAME
        // always hears back.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
