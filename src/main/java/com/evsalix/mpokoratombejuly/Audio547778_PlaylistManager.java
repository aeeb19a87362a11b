/*
 * Runs playlist work (load from a private file, expand from string-array resources, save to a
 * private file) one request at a time on the IntentService worker thread. The static
 * currentPlaylist holds the result that other code reads and writes through getCurrentPlaylist and
 * setCurrentPlaylist. Each step records a PlaylistStatus in memory and in shared preferences, so
 * readStatus can report progress without a service reference. Each outcome is sent as an app-local
 * broadcast. A cancel request is handled on the main thread by flagging the volatile task fields,
 * and the worker checks them once its step finishes.
 */
package com.evsalix.mpokoratombejuly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547778_PlaylistManager extends IntentService {

    /**
     * Every extra key, including those in outgoing broadcasts, starts with EXTRA_PREFIX, while
     * actions and broadcast actions start with ACTION_PREFIX; receivers must match these exact
     * strings.
     */
    private final static String EXTRA_PREFIX = "com.evsalix.mpokoratombejuly.PlaylistManager.extra.";
    private final static String ACTION_PREFIX = "com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.";

    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The status is stored under this preferences file and key by setStatus and read back by
     * readStatus.
     */
    private final static String PREFS_FILE_NAME = "com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager";
    private final static String PREFS_STATUS = "STATUS";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * These carry resource ids of string arrays used by an expand; a missing extra gives id 0.
     */
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so a playlist set here outlives the service instance that loaded or expanded it.
     * Only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
     * setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file task for both loading and saving, since savePlaylist reuses this field;
     * onStartCommand and onDestroy use it to mark the task cancelled.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough; otherwise
     * null. The status is set to STALE, NOT_FOUND or ERROR_LOADING, but a cancelled or FAILED load
     * without an exception leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                if (!loadTask.isCancelled() &&
                        (loadTask.state != Playlist.PlaylistFile.FileState.FAILED)) {
                    long age = now - loadTask.timestamp;
                    // maxAge 0 or below turns the check off. With maxAge 86,400,000 and a
                    // timestamp 90,000,000 ms old, age exceeds maxAge and the result is STALE; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if ((maxAge > 0) &&
                            ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loadTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told here, before onHandleIntent decides about
                        // cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it writes the
     * playlist through a new file task into app-private storage, replacing any file of that name.
     * On success it sends a SAVED broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) ||
                (fileName == null) ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistFile(playlist);
        if (loadTask != null) {
            DataOutputStream stream = null;
            try {
                loadTask.state = Playlist.PlaylistFile.FileState.RUNNING;
                try {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    loadTask.write(stream);
                    loadTask.state = Playlist.PlaylistFile.FileState.DONE;
                } catch (IOException e) {
                    loadTask.state = Playlist.PlaylistFile.FileState.FAILED;
                    // Rethrown so the outer handler reports the error, after the finally block has
                    // closed the stream.
                    throw e;
                } finally {
                    // close sits in a nested finally, so it runs even if flush throws. An
                    // exception from flush or close also reaches the outer handler and gives
                    // ERROR_SAVING, even when the task state is already DONE.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sets a max age of 0, which turns off the staleness check; a load intent without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio547778_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance, including a
     * finished one whose final status was left as is.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if ((settings != null) &&
                settings.contains(PREFS_STATUS)) {
            String status = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    
    /**
     * The field is set first so broadcastError, which reads it, sees the new value. commit writes
     * synchronously, so a readStatus call after this returns sees the change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio547778_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio547778_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through it and stays inside
        // the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy. The cancel intent is still passed to super, so it is also queued, and
     * onHandleIntent ignores it. cancelled is never cleared, so it stays true for the rest of this
     * instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-flight save is not marked cancelled. Only a PENDING or RUNNING load task or
        // expander is stopped when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) &&
                (loadTask != null) &&
                ((loadTask.state == Playlist.PlaylistFile.FileState.PENDING) ||
                        (loadTask.state == Playlist.PlaylistFile.FileState.RUNNING))) {
            loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expandTask != null) &&
                ((expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                        (expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, files older than one day count as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((fileName == null) ||
                        "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // A cancel wins over a loaded playlist. currentPlaylist is left unchanged and
                    // an error broadcast with the file name is sent instead.
                    if (cancelled ||
                            ((loadTask != null) &&
                                    loadTask.isCancelled()) ||
                            ((expandTask != null) &&
                                    expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the load failed without an
                        // exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a larger playlist from four parallel string arrays, keeping the id, name
                // and metadata of the current playlist. The result replaces currentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so a save can still be
                    // requested; savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedResult = null;
                    // A cancel received before this intent skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expandTask != null) {
                                    final String[] fileItems = resources.getStringArray(filesResId);
                                    final String[] titleItems = resources.getStringArray(titlesResId);
                                    final String[] descriptionItems = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeItems = resources.getStringArray(trackTypesResId);
                                    // A local copy of the volatile field keeps the setup and
                                    // expand calls on one object, even if the field changes.
                                    Playlist.PlaylistExpander expander = expandTask;
                                    expander.description = playlist.description;
                                    expander.artist = playlist.artist;
                                    expander.category = playlist.category;
                                    expander.coverArt = playlist.coverArt;
                                    // Runs on the worker thread; a cancel from the main thread
                                    // calls cancel on this expander, and the check below discards
                                    // the result.
                                    expandedResult = expander.expand(fileItems, titleItems,
                                            descriptionItems, trackTypeItems).toPlaylist();
                                }
                            }
                        }
                    }
                    if ((expandTask != null) &&
                            expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedResult != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist before currentPlaylist
                        // is replaced by it.
                        AudioService.onPlaylistExpanded(expandedResult);
                        if (expandedResult != null) {
                            // The broadcast carries the id of the expanded playlist, so receivers
                            // can match it against the one they hold.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedResult;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedResult.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedResult, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // Expanding needs a loaded playlist; the error carries neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless its arguments are rejected, in which case
                // the status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The status extra is read from the field when the broadcast is sent, so every caller sets the
     * status first. The file name and id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
