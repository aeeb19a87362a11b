/*
 * Runs one MediaPlayer at a time for the current Playlist, with commands and player callbacks all
 * handled on the main thread. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT into calls
 * to play and stop. A PLAY for a list not yet held is parked in the pending fields until handOver
 * passes that list to the static instance. play picks a source (an asset, a cached file from the
 * bound AudioCacheService, or the uri itself) and prepares it asynchronously, and onPrepared
 * starts it. Each state change is copied into the playlist's playerState and broadcast as
 * STATE_CHANGED; a finished track advances through the playlist, and an error stops playback and
 * broadcasts ERROR.
 */
package com.evsalix.mpokoratombejuly;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of one playlist on Android's MediaPlayer and tells the screen what
 * it does through local broadcasts. Commands arrive as started intents; clients bind to read its
 * state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a prepared
     * player that can be queried.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private final static String ACTION_PREFIX = "com.evsalix.mpokoratombejuly.audio.action.";
    private final static String EXTRA_PREFIX = "com.evsalix.mpokoratombejuly.extra.";
    private final static String BROADCAST_PREFIX = "com.evsalix.mpokoratombejuly.broadcast.";

    /**
     * The running service, which a playlist loaded for a pending PLAY is handed to.
     */
    private static AudioService instance;

    /**
     * Where playback starts when resume is enabled; clients reset it before each play.
     */
    public int resumePosition;
    /**
     * resumePosition is used only while this is true, and only in onPrepared, so it sets where a
     * newly prepared track starts, not where a paused one resumes.
     */
    private boolean resumeEnabled;
    /**
     * With no list held, play, PREVIOUS and NEXT do nothing.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Set from play until releasePlayer; PAUSE, getPosition, getDuration and seekTo use it only in
     * states where it is set.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True when the data source is the track's uri itself, and false for assets and cached files.
     */
    private boolean streaming;
    /**
     * Taken from each PLAY and sent back in every STATE_CHANGED broadcast; the service makes no
     * other use of it.
     */
    private int playerType;
    /**
     * The list id, track index and title of a PLAY whose list isn't held yet, kept until handOver
     * brings that list; a newer PLAY of this kind overwrites them.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private LocalBroadcastManager broadcaster;
    /**
     * Tied to the main looper, so lists handed over from a worker thread are applied on the same
     * thread as the commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, cacheService is null, and play streams every track that isn't an
            // asset.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The newest service becomes instance, and onDestroy clears it only if it still points
        // here.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The audio cache says which tracks are downloaded, so they play from their files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // This pairs with the bind in onCreate.
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, through which clients reach this service.
        return new ServiceBinder<AudioService>(this);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * START only creates the service. PLAY with a PLAYLIST_ID of a list this service doesn't hold
     * plays once that list arrives, and sends PLAYLIST_LOAD_INTENT to have it loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY with an id waits unless the held list has that id; a PLAY without an id plays
            // from whatever list is held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                // Sending this PendingIntent gets the list loaded; without one, the request stays
                // pending until some other load hands over a list with this id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent reports an error but keeps the pending fields,
                        // so a later load of the same list still starts playback.
                        sendError(getString(R.string.error_no_playlist));
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause works only from Playing, so a PAUSE that comes while Preparing is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // The index from previous() is played as it is; a negative one makes play fall
                // back to the current track, or to the first.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // -1 leaves the current playback untouched.
                int index = playlist.next(Playlist.AdvanceMode.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called from the playlist manager's worker thread; the list is taken over on the main thread.
     */
    private static void handOver(final Playlist arrived) {
        // With no running service the arrived list is dropped, and a later PLAY has to load it
        // again.
        final AudioService service = instance;
        if (service == null || arrived == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the list that the pending PLAY waits for is taken, and any other id is
                // ignored; the check runs on the main thread, so it sees the latest pending id.
                if (arrived.id != null && arrived.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.pendingTitle = null;
                    service.setPlaylist(arrived);
                    // pendingTrackIndex is never cleared, but it is read only here, right after a
                    // match.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The paused current track resumes; any other index starts that track, -1 the current one
     * or the first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 (no current track) makes index 0, the first
            // track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves the player, the index and the state untouched.
        if (item == null) {
            return;
        }
        // Resuming needs all three: Paused, the same index and an equal item, so a list reloaded
        // with other content at that index starts the track afresh.
        if (state == State.Paused && index == playlist.getCurrentIndex() && AudioItem.same(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // Asset uris are relative to the playlist's assetFolder when it has one; for
                // example, the folder "music" and the uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer.setDataSource with a descriptor lets the caller close it once the
                // call returns.
                descriptor.close();
            } else if (cacheService != null && cacheService.isAvailable(item.uri)
                    && new File(cacheService.getCachePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getCachePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set and the track broadcasts go out before prepareAsync, so the screen
            // learns of the new track while it buffers; onPrepared or onError comes later.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                    .putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (resumeEnabled && resumePosition > 0) {
            // The position is applied to every prepared track while resume is enabled, not only to
            // the track it was taken from.
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Moves on per repeat and shuffle mode, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A missing playlist is treated like the end of the list.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next != -1) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail() {
        stop();
        // The message names the title, or the uri when the title is empty.
        sendError(getString(R.string.error_playing_track,
                currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri));
    }

    private void stop() {
        releasePlayer();
        // Stopping keeps the playlist and currentItem, so a later PLAY with -1 restarts the same
        // track.
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // The field is set to null so that a second call skips the release.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so code holding only the Playlist can read
            // it.
            playlist.playerState = newState;
        }
        // Every call broadcasts, even when the state hasn't changed, and carries the player type
        // of the last PLAY.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        // getPosition, getDuration and seekTo use the player only in these states, the only ones
        // in which it is prepared.
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing from a URL rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The same list loaded anew, with no current track, keeps the one this player is on.
        if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isSameAs(this.playlist)
                && AudioItem.same(playlist.getItem(this.playlist.getCurrentIndex()), currentItem)) {
            playlist.setCurrentIndex(this.playlist.getCurrentIndex());
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the current state at once, before any further change is
            // broadcast.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public int getPosition() {
        // -1 means no prepared track; otherwise the value is in milliseconds, as MediaPlayer gives
        // it.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast goes out only when the seek is applied, and seeks made while preparing
            // or stopped are dropped.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist, so it is lost when another list is set, and with
            // no list it is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes reported are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The current track's title, or its uri, followed by "(album, artist, year)" for the details
     * it has; the title a pending PLAY came with while its list loads; else no_track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            // currentItem is null only before the first track has been played.
            return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
        }
        // An empty title falls back to the uri.
        StringBuilder text = new StringBuilder(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        String separator = " (";
        for (String detail : new String[]{item.album, item.artist, item.year}) {
            if (detail != null && detail.length() > 0) {
                text.append(separator).append(detail);
                separator = ", ";
            }
        }
        // For example, the title "Song" with an empty album, the artist "Ann" and the year "1999"
        // gives "Song (Ann, 1999)"; with no details the separator stays " (" and no closing
        // parenthesis is added.
        return separator.equals(", ") ? text.append(')').toString() : text.toString();
    }
}
