/*
 * Loads a saved cache file off the main thread. As an IntentService, it queues each start intent
 * and handles them one at a time on a worker thread. Each load reads into a fresh map, registers
 * that map through AudioCacheService.registerCacheMap under the file name, and reports loaded,
 * file not found, cancelled or error through LocalBroadcastManager. readCacheFile is static, and
 * AudioCacheUpdater calls it to read a file without starting this service.
 */
package com.evsalix.mpokoratombejuly;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name. The result goes out as a local broadcast that echoes
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers tell the outcomes apart by the action, which is this prefix plus the result name;
     * EXTRA_FILENAME is the same key string that AudioCacheSaver uses.
     */
    private final static String BROADCAST_PREFIX = "com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.";
    private final static String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private final static String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private final static String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_FILENAME = "com.evsalix.mpokoratombejuly.extra.FILENAME";
    private final static String EXTRA_MERGE_AND_DELETE = "com.evsalix.mpokoratombejuly.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed while a file is being read; that load then reports
     * cancelled and registers nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Adds the records of the private file fileName to cacheMap. A missing file throws
     * FileNotFoundException; a damaged one an IOException or IllegalArgumentException.
     */
    static void readCacheFile(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // Try-with-resources closes the stream, and the file with it, whether read returns or
        // throws.
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            cacheMap.read(stream);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // This is a fresh map with no delete listener, and nothing reaches AudioCacheService
        // unless the whole file has been read into it.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            readCacheFile(this, fileName, cacheMap);
            // The check comes after the read, so a destroy during reading stops only the
            // registration; the file is still read to the end.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE is only passed back to the receiver, with false when the start intent
        // lacked it; this service never acts on it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
