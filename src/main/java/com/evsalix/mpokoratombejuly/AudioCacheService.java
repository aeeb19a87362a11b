/*
 * Keeps the current audio cache map inside an Android service and drives separate loader, saver,
 * updater and downloader services through intents. Their replies arrive as local broadcasts on
 * four inner receivers, which update the map and re-broadcast the results under the AudioCache
 * broadcast actions. Maps are published in a static registry keyed by cache filename, and
 * startSaver hands the saver only that filename. Pending load and save names refuse duplicate
 * starts and filter out stale replies. Downloads are counted while the service is in the
 * foreground with a progress notification. When the count reaches zero, the map is saved if there
 * was activity after the last save, and the foreground state ends.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every getter, setter and download acts on the single cacheMap field. That field is replaced when
 * another cache file becomes current or when a loaded file is merged in.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles AudioCacheLoader replies. A MERGE_AND_DELETE flag marks a load of another cache file
     * that is to be folded into the current one. Without the flag, a reply counts only if it names
     * the current file, and it ends the pending load.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // In the merge case pendingLoadFilename is left untouched, so an ordinary load
                // that is still running stays pending. A false result from mergeCache (current
                // name or no registered map) ends handling with no broadcast.
                if (intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.MERGE_AND_DELETE", false)) {
                    if (!AudioCacheService.this.mergeCache(filename)) return;
                    AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                    AudioCacheService.this.sendLoadedBroadcast(filename);
                    return;
                }
                // A LOADED reply is ignored once currentFilename has moved to another name.
                if (!filename.equals(AudioCacheService.this.currentFilename)) return;
                // With merge true, the map in use before the load is handed to the loaded map's
                // merge before the loaded map becomes current.
                AudioCacheService.this.setCurrentFile(filename, true);
                if (filename.equals(AudioCacheService.this.queuedSaveFilename)) {
                    AudioCacheService.this.queuedSaveFilename = "";
                }
                AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                AudioCacheService.this.sendLoadedBroadcast(filename);
                // Cleared last, after the broadcast, so until this point a loadCache for the same
                // name is still refused.
                AudioCacheService.this.pendingLoadFilename = "";
                return;
            }
            if ("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
                // A cancel counts only for the pending load; a stale cancel for another name is
                // dropped.
                if (filename == null || !filename.equals(AudioCacheService.this.pendingLoadFilename)) return;
                AudioCacheService.this.sendCancelledBroadcast(filename);
                AudioCacheService.this.pendingLoadFilename = "";
                return;
            }
            if ("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
                // A file missing during a merge load is recorded through markNotFound, so
                // isMarkedNotFound reports it later. No error is broadcast and the pending load is
                // not touched.
                if (intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(AudioCacheService.this.pendingLoadFilename)) return;
                // sendError puts an empty FILE extra, so listeners learn only that the load
                // failed.
                AudioCacheService.this.sendError();
                AudioCacheService.this.pendingLoadFilename = "";
                return;
            }
            if (!"com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.ERROR".equals(action)) return;
            String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
            // Errors from merge loads are dropped without any broadcast.
            if (intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.MERGE_AND_DELETE", false)) return;
            if (filename == null || !filename.equals(AudioCacheService.this.pendingLoadFilename)) return;
            AudioCacheService.this.sendError();
            AudioCacheService.this.pendingLoadFilename = "";
        }
    }
    /**
     * Handles AudioCacheSaver replies. SAVED, CANCELLED and ERROR each count only for
     * pendingSaveFilename and clear it. Afterwards a non-empty queuedSaveFilename starts a load
     * and is then cleared.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.pendingSaveFilename)) return;
                // lastSaveTime is stamped only on SAVED. After a cancelled or failed save,
                // hasChangesSinceSave still reports changes, so the next saveIfChanged tries
                // again. Example: activity at 5000 ms with lastSaveTime left at 3000 gives 5000 >
                // 3000, which is still true.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                AudioCacheService.this.sendSavedBroadcast(filename);
                // Clearing the pending name lets startSaver accept the same filename again.
                AudioCacheService.this.pendingSaveFilename = "";
                if (AudioCacheService.this.queuedSaveFilename == null) return;
                if (AudioCacheService.this.queuedSaveFilename.length() <= 0) return;
                // loadCache already clears queuedSaveFilename when the names match, so the next
                // assignment repeats that step.
                AudioCacheService.this.loadCache(AudioCacheService.this.queuedSaveFilename);
                AudioCacheService.this.queuedSaveFilename = "";
                return;
            }
            if ("com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.pendingSaveFilename)) return;
                AudioCacheService.this.sendCancelledBroadcast(filename);
                AudioCacheService.this.pendingSaveFilename = "";
                if (AudioCacheService.this.queuedSaveFilename == null) return;
                if (AudioCacheService.this.queuedSaveFilename.length() <= 0) return;
                AudioCacheService.this.loadCache(AudioCacheService.this.queuedSaveFilename);
                AudioCacheService.this.queuedSaveFilename = "";
                return;
            }
            if (!"com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.ERROR".equals(action)) return;
            String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
            if (filename == null || !filename.equals(AudioCacheService.this.pendingSaveFilename)) return;
            AudioCacheService.this.sendError();
            AudioCacheService.this.pendingSaveFilename = "";
            if (AudioCacheService.this.queuedSaveFilename == null) return;
            if (AudioCacheService.this.queuedSaveFilename.length() <= 0) return;
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedSaveFilename);
            AudioCacheService.this.queuedSaveFilename = "";
        }
    }
    /**
     * Handles broadcasts under the AudioCacheUpdater actions. requestSetDownloaded is the code
     * here that starts that updater for a download belonging to a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.KEY");
                if (key == null) return;
                if (key.length() <= 0) return;
                String path = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.PATH");
                // The autoplay PendingIntent fires before the bookkeeping. A cancelled target is
                // swallowed so the download is still closed out below.
                if (intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException canceledException) {
                            // the autoplay target is gone; nothing to start
                        }
                    }
                }
                // A tracked key is untracked, and finishDownload lowers the active count. An
                // untracked key only gets the DOWNLOADED broadcast, so the count drops at most
                // once per key here.
                if (AudioCacheService.this.isDownloading(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.sendDownloadedBroadcast(key, path);
                    AudioCacheService.this.finishDownload();
                    return;
                }
                AudioCacheService.this.sendDownloadedBroadcast(key, path);
                return;
            }
            if ("com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.KEY");
                if (key == null) return;
                if (key.length() <= 0) return;
                // Cancels and errors for keys not tracked here change nothing and send no
                // broadcast.
                if (!AudioCacheService.this.isDownloading(key)) return;
                AudioCacheService.this.removePendingDownload(key);
                AudioCacheService.this.finishDownload();
                return;
            }
            if (!"com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.ERROR".equals(action)) return;
            String key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.KEY");
            if (key == null) return;
            if (key.length() <= 0) return;
            if (!AudioCacheService.this.isDownloading(key)) return;
            AudioCacheService.this.removePendingDownload(key);
            AudioCacheService.this.finishDownload();
        }
    }
    /**
     * Handles FileDownloader broadcasts, using FROM_URI as the item key. Each action acts only
     * when the download was stamped with the current file or its key is in the current map. It
     * updates the item status, the pending set and the active count together.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean finishAfter;
            boolean isCurrentCache;
            String key;
            String filename;
            String action = intent.getAction();
            // isCurrentCache tells that the download was started for the file that is current now.
            // download() stamps AUDIO_CACHE_FILENAME with currentFilename at start time. Downloads
            // for other cache files still reach this receiver, and each branch below acts on them
            // only if the key is also in the current map.
            if ((filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.AUDIO_CACHE_FILENAME")) != null && filename.equals(AudioCacheService.this.currentFilename)) {
                isCurrentCache = true;
            } else {
                isCurrentCache = false;
            }
            // This branch has no return; the action tests below all fail and the final ERROR check
            // returns.
            if ("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH");
                        // The pending set ignores duplicates, so a key already added by download()
                        // is held once.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.trackDownload(key);
                        AudioCacheService.this.sendDownloadingBroadcast(key, path);
                    }
                }
            }
            if ("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH");
                        // The item is flagged downloaded and given the DOWNLOADED status in the
                        // current map before any listener is told.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Read before removePendingDownload, because afterwards isDownloading is
                        // false for this key. For the current file the count is lowered even if
                        // the key was never tracked.
                        finishAfter = isCurrentCache || AudioCacheService.this.isDownloading(key);
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.sendDownloadedBroadcast(key, path);
                        if (finishAfter) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Replies stamped with another file are also forwarded to AudioCacheUpdater
                    // with that file's name, even when the key was found in the current map above.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file, which is updated separately
                        String path = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH");
                        AudioCacheService.this.requestSetDownloaded(filename, key, path, intent);
                    }
                }
                return;
            }
            // Progress is drawn on the shared builder. Only the notification under the download id
            // is replaced; foreground state is not changed here.
            if ("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(key)) {
                        long downloaded = intent.getLongExtra("com.evsalix.mpokoratombejuly.extra.PROGRESS_BYTES", 0L);
                        long bytes = intent.getLongExtra("com.evsalix.mpokoratombejuly.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH");
                        // Only the file name is shown, e.g. "/data/cache/a1.mp3" becomes "a1.mp3".
                        String name = path != null ? AudioCacheService.baseName(path) : "";
                        // Both byte counts are narrowed to int, which keeps the low 32 bits, so
                        // totals above Integer.MAX_VALUE turn into other numbers. Example: a total
                        // of 5,000,000 with 1,250,000 downloaded draws a bar one quarter full.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int)bytes, (int)downloaded, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
                if (key == null) return;
                if (key.length() <= 0) return;
                if (!isCurrentCache && !AudioCacheService.this.cacheMap.contains(key)) return;
                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                // For the current file the pending entry is removed and the count lowered
                // unconditionally. For other files this happens only when the key is tracked.
                if (!isCurrentCache) {
                    if (!AudioCacheService.this.isDownloading(key)) return;
                }
                AudioCacheService.this.removePendingDownload(key);
                AudioCacheService.this.finishDownload();
                return;
            }
            if (!"com.evsalix.mpokoratombejuly.FileDownloader.broadcast.ERROR".equals(action)) return;
            String errorKey = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
            if (errorKey == null) return;
            if (errorKey.length() <= 0) return;
            if (!isCurrentCache && !AudioCacheService.this.cacheMap.contains(errorKey)) return;
            AudioCacheService.this.cacheMap.setStatus(errorKey, CacheItem.Status.ERROR);
            // A message from the downloader is forwarded as is. Without one, the generic error
            // with an empty FILE extra is sent.
            String errorMessage = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                // the message is passed on in the FILE extra
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.ERROR");
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra("com.evsalix.mpokoratombejuly.extra.FILE", errorMessage);
                AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
            } else {
                AudioCacheService.this.sendError();
            }
            // Same rule as for cancels: other files lower the count only for a tracked key.
            if (!isCurrentCache) {
                if (!AudioCacheService.this.isDownloading(errorKey)) return;
            }
            AudioCacheService.this.removePendingDownload(errorKey);
            AudioCacheService.this.finishDownload();
        }
    }

    // returns the part of the path after the last '/' or, if there is none, the last '\'
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        // Example: "a/b/c.ogg" gives "c.ogg" and "C:\x\y.ogg" gives "y.ogg". A name with no
        // separator comes back unchanged. A backslash is searched for only when no '/' occurs.
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Built once on the audio_cache channel and then reused. Callers change the text and progress
     * on this shared builder, so each call sets the fields it needs before build. Ongoing and
     * alert-once keep repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped when it empties, so isDownloading falls back to its null check. Removing
     * a key that was never added leaves the set unchanged.
     */
    private void removePendingDownload(String key) {
        Set<String> set = pendingDownloads;
        if (set == null) return;
        pendingDownloads.remove(key);
        if (!pendingDownloads.isEmpty()) return;
        pendingDownloads = null;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name. The filename must
     * not be null because its length is read first; an empty name returns false without touching
     * preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        int length = filename.length();
        boolean notFound = false;
        if (length > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply stores the flag in memory at once and writes it to disk in the background. Only true
     * is ever written here.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Saves the current map under currentFilename only when activity is newer than the last SAVED
     * reply. startSaver still refuses an empty name or a name whose save is already pending.
     */
    private void saveIfChanged() {
        if (!this.hasChangesSinceSave()) return;
        this.startSaver(currentFilename, cacheMap);
    }

    /**
     * Created lazily to pair with removePendingDownload, which nulls the set once it is empty.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Name of the cache file the current map belongs to. While it is empty, saves and loads that
     * fall back to it are dropped.
     */
    String currentFilename = "";
    /**
     * Filename of the saver run in progress. It is null until onCreate sets it to "", and "" when
     * no save is running.
     */
    private String pendingSaveFilename;
    /**
     * A filename to load once the pending save settles; the saver receiver consumes it.
     */
    private String queuedSaveFilename = "";
    /**
     * Filename of the loader run in progress. Like pendingSaveFilename, it refuses a second start
     * for the same name and is matched against replies.
     */
    private String pendingLoadFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both hold wall-clock milliseconds, and hasChangesSinceSave compares them.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    /**
     * Static, so it survives across service instances in the process. It is created on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Reports each deletion the map performs. Success sends a DELETED broadcast; failure sends an
     * ERROR naming the uri, with a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){

        @Override
        public void onDelete(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.sendDeletedBroadcast(uri, path);
            } else {
                AudioCacheService.this.sendErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after deleteListener because field initializers run in order; swapping the two
     * would hand the map a null listener. onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    private AudioCacheApi.StatusListener statusCallback;
    private LocalBroadcastManager broadcastManager;
    /**
     * Keys of downloads this service is waiting on; the field is null whenever the set is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls not yet balanced by finishDownload; the service stays in the
     * foreground while this is above zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each status change stamps lastActivityTime, which is what makes hasChangesSinceSave true. It
     * then broadcasts STATUS_CHANGE and, if one is set, calls statusCallback.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener(){

        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChange(filename, status);
            if (AudioCacheService.this.statusCallback == null) return;
            AudioCacheService.this.statusCallback.onStatusChanged(filename, status);
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Download progress makes no sound and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. The channel id audio_cache must match the id used
            // in getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally supplies the map; this check replaces a null map or the
        // shared EMPTY instance before the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.deleteListener);
        }
        cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.FileDownloader.broadcast.ERROR");
            // Listing CATEGORY_DEFAULT lets the broadcasts that add that category match the
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Each pending name becomes "" together with its receiver, so replies are compared
                // against "" from here on.
                this.pendingSaveFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.pendingLoadFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evsalix.mpokoratombejuly.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver == null) return;
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * Forwards a download finished for another cache file to AudioCacheUpdater, and all three
     * strings must be non-empty. The original broadcast's extras, including any AUTOPLAY and
     * AUTOPLAY_INTENT, are copied first. The file name, KEY and PATH are then written over them.
     */
    private void requestSetDownloaded(String filename, String fromUri, String toPath, Intent originalDownloadIntent) {
        if (filename == null) return;
        if (filename.isEmpty()) return;
        if (fromUri == null) return;
        if (fromUri.isEmpty()) return;
        if (toPath == null) return;
        if (toPath.isEmpty()) return;
        Intent intent = new Intent("com.evsalix.mpokoratombejuly.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (originalDownloadIntent != null) {
            intent.putExtras(originalDownloadIntent.getExtras());
        }
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.KEY", fromUri);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.PATH", toPath);
        // On Android 8 and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Example: two downloads raise the count to 2. The first finish drops it to 1 and returns. The
     * second reaches 0, saves if changed and removes the notification through
     * stopForeground(true). A count driven below zero is reset to 0, so the next download starts
     * again from 1.
     */
    private void finishDownload() {
        --this.activeDownloads;
        if (this.activeDownloads > 0) return;
        this.activeDownloads = 0;
        this.saveIfChanged();
        this.stopForeground(true);
    }

    /**
     * The saver receives only the filename; the map is published in the static registry under that
     * name first. A repeat request for the name already being saved is dropped. A different name
     * replaces pendingSaveFilename, so replies for the earlier name are ignored from then on.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        if (audioCacheMap == null) return;
        if (filename.equals(this.pendingSaveFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, audioCacheMap);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILENAME", filename);
        this.pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null) return null;
        if (filename.length() <= 0) return null;
        if (cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * A null map removes the entry for the name; the registry is created on the first call.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return;
        if (audioCacheMap != null) {
            cacheMaps.put(filename, audioCacheMap);
            return;
        }
        cacheMaps.remove(filename);
    }

    /**
     * The comparison is strict, so equal stamps count as saved. Example: activity 2000 with save
     * 1500 gives true; activity 1500 with save 1500 gives false.
     */
    private boolean hasChangesSinceSave() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Runs when a MERGE_AND_DELETE load finishes. The map loaded for another file is merged with
     * the current one and takes its place under currentFilename. The other file is then deleted,
     * flagged not found and dropped from the registry. Returns false and changes nothing for an
     * empty name, the current name, or a name with no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename == null) return false;
        if (filename.length() <= 0) return false;
        if (filename.equals(this.currentFilename)) return false;
        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
        if (loadedMap == null) return false;
        if (loadedMap != null) {
            loadedMap.deleteListener = this.deleteListener;
            loadedMap.statusListener = this.statusListener;
            // The merge is skipped when the loaded map already is the current one.
            if (loadedMap != this.cacheMap && this.cacheMap != null) {
                loadedMap.merge(this.cacheMap);
            }
            this.cacheMap = loadedMap;
            // Keeps the registry entry for the current file pointing at the map now in use.
            AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, so only a
        // cache file stored there is removed.
        File file = this.getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // the merged file is deleted; the result is ignored
            new DeleteFileTask(new DeleteFileTask.Callback(){

                @Override
                public void onResult(boolean deleted) {
                }
            }).execute(new String[]{path});
        }
        // The flag is written even though the delete runs in the background, so isMarkedNotFound
        // reports true at once.
        AudioCacheService.markNotFound(this, filename);
        if (filename == null) return true;
        if (filename.length() <= 0) return true;
        if (cacheMaps == null) return true;
        cacheMaps.remove(filename);
        return true;
    }

    @Override
    public void onLowMemory() {
        // No cache data is released on low memory; only the base class runs.
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * START_NOT_STICKY: the service is not restarted with these commands after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without null checks, so every start must carry an
        // action.
        String action = intent.getAction();
        // START only creates or keeps the service running; SET_ITEM below is also accepted and
        // ignored.
        if (action.equals("com.evsalix.mpokoratombejuly.AudioCache.action.START")) return START_NOT_STICKY;
        if (action.equals("com.evsalix.mpokoratombejuly.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If that is empty too,
            // startSaver drops the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when no activity came after the last SAVED reply.
            if (onlyIfChanged && !this.hasChangesSinceSave()) return START_NOT_STICKY;
            this.saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.evsalix.mpokoratombejuly.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.loadCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.evsalix.mpokoratombejuly.AudioCache.action.SET_ITEM")) return START_NOT_STICKY;
        // The result of download is not reported back to whoever sent the intent.
        if (action.equals("com.evsalix.mpokoratombejuly.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY_INTENT");
            this.download(uri, overwrite, autoplay, pendingIntent);
            return START_NOT_STICKY;
        }
        // Any action not matched above is ignored.
        if (!action.equals("com.evsalix.mpokoratombejuly.AudioCache.action.DELETE")) return START_NOT_STICKY;
        String uri = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI");
        this.deleteCached(uri);
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the download started, the file was already cached, or the key is already
     * pending. Returns false for a missing map, an empty uri or unavailable storage. A pending key
     * returns before the count is raised, so duplicate requests do not add to it.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (this.isDownloading(uri)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        // The count is raised and startForeground is called before any of the checks below; a
        // return before the download starts releases them again.
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null) {
            this.finishDownload();
            return false;
        }
        if (uri == null) {
            this.finishDownload();
            return false;
        }
        if (uri.length() <= 0) {
            this.finishDownload();
            return false;
        }
        // overwrite only bypasses this cache check. The downloader itself is always sent OVERWRITE
        // false below.
        if (!overwrite) {
            if (cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getPath(uri);
                // If the item is flagged but its file is gone from disk, the code falls through to
                // a fresh download.
                if (new File(path).exists()) {
                    // A cached file counts as a finished request. The item goes READY,
                    // ALREADY_IN_CACHE carries the uri and path, and finishDownload releases the
                    // count raised above.
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", uri);
                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(intent);
                    this.finishDownload();
                    return true;
                }
            }
        }
        if (!StorageHelper.isAvailable()) {
            this.finishDownload();
            return false;
        }
        // From here the map records the item as QUEUED with a new filename in the cache directory.
        // TO_PATH is read back from the map, so it names that file.
        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        String filename = cacheMap.createFilename(uri);
        cacheMap.setFilename(uri, filename);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        downloadIntent.putExtra("com.evsalix.mpokoratombejuly.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.evsalix.mpokoratombejuly.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        this.startService(downloadIntent);
        // Tracked after startService. A later DOWNLOADING reply adds the key again, which the set
        // ignores.
        this.trackDownload(uri);
        return true;
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename. startSaver
     * then registers the map under that name as well.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, cacheMap);
    }

    public final boolean downloadIfNeeded(String uri) {
        return this.download(uri, false, false, null);
    }

    public final boolean hasItem(String uri) {
        if (cacheMap == null) return false;
        return cacheMap.contains(uri);
    }

    public final boolean isAvailable(String uri) {
        if (cacheMap == null) return false;
        return cacheMap.isDownloaded(uri);
    }

    /**
     * After onDestroy the map is null, and "" is returned.
     */
    public final String getCachePath(String uri) {
        if (cacheMap == null) return "";
        return cacheMap.getPath(uri);
    }

    /**
     * The loader starts as a plain service. A repeat load of the pending name is dropped. A
     * different name replaces pendingLoadFilename, so replies for the earlier name are then
     * ignored. A queued name is cleared when it matches, since this load serves it.
     */
    final void loadCache(String filename) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        if (filename.equals(this.pendingLoadFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILENAME", filename);
        this.pendingLoadFilename = filename;
        this.startService(intent);
        if (!filename.equals(this.queuedSaveFilename)) return;
        this.queuedSaveFilename = "";
    }

    public final CacheItem getCacheItem(String uri) {
        // A missing map yields CacheItem.empty() rather than null.
        if (cacheMap == null) return CacheItem.empty();
        return cacheMap.getItem(uri);
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap == null) return;
        cacheMap.setStatus(uri, status);
    }

    public final void setItemFlag(String uri, boolean downloaded) {
        if (cacheMap == null) return;
        cacheMap.setDownloaded(uri, downloaded);
    }

    public final void setDownloadProgress(String uri, int progress) {
        if (cacheMap == null) return;
        cacheMap.setProgress(uri, progress);
    }

    /**
     * Returns false when nothing can be deleted: no map, empty uri, storage unavailable, or an
     * item not flagged downloaded. Otherwise it returns true, even while the delete is still
     * running; the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (cacheMap == null) return false;
        if (uri == null) return false;
        if (uri.length() <= 0) return false;
        if (!StorageHelper.isAvailable()) return false;
        if (!cacheMap.isDownloaded(uri)) return false;
        final String path = cacheMap.getPath(uri);
        if (path != null) {
            if (path.length() > 0) {
                if (new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback(){

                        @Override
                        public void onResult(boolean deleted) {
                            // The flag and status are reset only when the file was deleted, so a
                            // failed delete leaves the item flagged as downloaded.
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.sendDeletedBroadcast(uri, path);
                                return;
                            }
                            AudioCacheService.this.sendErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                    return true;
                }
                // A flagged item whose file is already gone is reset without any broadcast.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                return true;
            }
        }
        // A null or empty path returns true and leaves the item unchanged.
        return true;
    }

    final boolean isDownloading(String uri) {
        // Returns false for a null uri and while no downloads are pending.
        if (pendingDownloads == null) return false;
        if (uri == null) return false;
        return pendingDownloads.contains(uri);
    }

    /**
     * Switches the current cache file. A registered map gets this service's listeners, and when
     * merge is true its merge is called with the old map before it becomes current. With no
     * registered map, a fresh empty map is registered, a load is requested and the old map is not
     * merged. currentFilename is set last in either case.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(this.deleteListener);
            cacheMap.statusListener = this.statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            // loadCache refuses the call when the name is already the pending load, as it is
            // during the LOADED reply that can reach this line.
            this.loadCache(filename);
        } else {
            audioCacheMap.deleteListener = this.deleteListener;
            audioCacheMap.statusListener = this.statusListener;
            if (merge && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.merge(this.cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        this.currentFilename = filename;
    }

    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks an error tied to no particular file.
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // ERROR_MESSAGE holds the text and FILE holds the uri it concerns.
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name.
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.STATUS", status.name());
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LOADED follows both an ordinary load of the current file and a merge of another file.
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", fromUri);
        // DELETED carries the uri and the path that was removed.
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", fromUri);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", fromUri);
        // Sent both for downloads of the current file and for updater completions.
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evsalix.mpokoratombejuly.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply reaches the service during teardown; each
        // pending name is reset together with its receiver.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save runs before cacheMap is nulled because startSaver needs the map. The map stays
        // reachable through the static registry, but this instance no longer receives the SAVED
        // reply.
        this.saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the map, still held in the registry, from calling back
            // into this service. From here on the public getters return their defaults.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

}
