/*
 * Start intents pass through onStartCommand, which marks their uri in pending on the main thread
 * before IntentService queues them for onHandleIntent. A CANCEL intent for a queued uri adds it to
 * cancelled, which download checks before it starts and before each read. A handled download
 * broadcasts DOWNLOADING, then any number of PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR;
 * one cancelled while still queued sends only CANCELLED. onHandleIntent clears both marks for the
 * uri when download returns.
 */
package com.evsalix.mpokoratombejuly;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one download at a time on the IntentService worker
 * thread. The data goes to TO_PATH + ".part", which is renamed to TO_PATH only when the whole
 * body has arrived, so a failed or cancelled download leaves no file. Each step goes out as a
 * local broadcast that echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    private final static String ACTION_CANCEL = "com.evsalix.mpokoratombejuly.FileDownloader.action.CANCEL";
    private final static String BROADCAST_PREFIX = "com.evsalix.mpokoratombejuly.FileDownloader.broadcast.";
    private final static String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private final static String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private final static String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private final static String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_PREFIX = "com.evsalix.mpokoratombejuly.extra.";
    private final static String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private final static String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private final static String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    /**
     * Progress and total are put as long extras.
     */
    private final static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * At most one PROGRESS broadcast goes out in this many milliseconds.
     */
    private final static long PROGRESS_INTERVAL_MILLISECS = 500;

    private LocalBroadcastManager broadcaster;
    /**
     * Uris of the downloads queued or running, and those of them that a CANCEL asked to stop.
     * A CANCEL for a uri that is not queued is dropped, so it cannot stop a later download.
     */
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Concurrent sets, because onStartCommand writes them on the main thread while download reads
     * them on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent only sees an intent
        // after the running download finishes.
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Adding a uri that is already queued changes nothing, so two queued starts of one
                // uri share a single mark, which the first of them to finish removes.
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    if (pending.contains(uri)) {
                        cancelled.add(uri);
                    }
                } else {
                    pending.add(uri);
                }
            }
        }
        // The superclass queues every intent, cancel intents included, for the worker thread;
        // onHandleIntent then skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) ||
                ACTION_CANCEL.equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            download(intent, uri, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            // Removed in finally even when download throws, so a cancel aimed at this download
            // cannot linger and stop a later one for the same uri.
            if (uri != null) {
                pending.remove(uri);
                cancelled.remove(uri);
            }
        }
    }

    private void download(Intent request, String uri, String toPath) {
        // A cancel that arrived while the request waited in the queue ends it here, before any
        // connection or file is made.
        if (cancelled.contains(uri)) {
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_CANCELLED, request));
            return;
        }
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_DOWNLOADING, request));
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String errorMessage = null;
        // done becomes true only when the rename succeeds; together with errorMessage it selects
        // the final broadcast below.
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // A non-2xx status becomes the message, for example "404 Not Found", and no body is
            // read.
            if ((code < 200) || (code > 299)) {
                errorMessage = code + " " + connection.getResponseMessage();
            } else if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                errorMessage = contentType;
            } else {
                // getContentLength is an int that is -1 when the length is unknown or exceeds
                // Integer.MAX_VALUE; it is passed on unchanged as the total.
                long total = connection.getContentLength();
                long received = 0;
                // Starting at 0 makes the first chunk always send PROGRESS, since the current time
                // minus 0 exceeds 500.
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked before each read; a read already blocked waiting for data
                    // is not interrupted, so the cancel takes effect once that read returns.
                    while (!cancelled.contains(uri) &&
                            ((count = in.read(buffer)) >= 0)) {
                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        // If chunks finish at 1000, 1200 and 1600 ms, PROGRESS goes out at 1000
                        // and 1600 only; the last byte count may go unsent before DOWNLOADED.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                            lastProgress = now;
                            Intent progress = newBroadcast(BROADCAST_PROGRESS, request);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            broadcaster.sendBroadcast(progress);
                        }
                    }
                }
                // A cancel during the read skips the rename and leaves done false and errorMessage
                // null, which selects CANCELLED below; a failed rename reports the target path.
                if (!cancelled.contains(uri)) {
                    done = partFile.renameTo(new File(toPath));
                    if (!done) {
                        errorMessage = toPath;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (done) {
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_DOWNLOADED, request));
            return;
        }
        // Every outcome but success deletes the part file; when none was created, delete just
        // returns false.
        partFile.delete();
        if (errorMessage == null) {
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_CANCELLED, request));
            return;
        }
        Intent error = newBroadcast(BROADCAST_ERROR, request);
        // The message is the download_failed string formatted with the uri and the reason.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.download_failed, uri, errorMessage));
        broadcaster.sendBroadcast(error);
    }

    /**
     * True when the content type, without its parameters, is one of the unacceptable types.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if ((contentType == null) || (unacceptableTypes == null)) {
            return false;
        }
        // Parameters are cut off and the comparison ignores case, so "Text/HTML; charset=utf-8"
        // matches an entry "text/html".
        String type = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    private static Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Because the intent carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT for LocalBroadcastManager to deliver it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is always present, false when the request left it out; the autoplay intent is
        // copied only when set.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }
}
