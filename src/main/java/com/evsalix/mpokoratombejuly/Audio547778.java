/*
 * Shows an audio playlist in a RecyclerView with a control bar, and drives a bound AudioService
 * with play, pause, stop, previous and next intents, redrawing the controls from the service's
 * local broadcasts. The list is either built directly from string-array resources or comes from
 * Audio547778_PlaylistManager, which loads, expands and saves it as JSON and answers through
 * PlaylistManagerReceiver. A bound AudioCacheService tracks cached copies of tracks, and
 * CacheSyncTask reconciles those records with storage and the player once the service and a list
 * both exist. onStart binds both services and registers the receivers, and onStop undoes this.
 * Shuffle and repeat modes are kept in shared preferences and mirrored onto both the shown list
 * and the service's list.
 */
package com.evsalix.mpokoratombejuly;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio547778 extends AndromoActivity implements View.OnClickListener,
        AudioPlaylistAdapter.OnTrackClickListener, AudioPlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Holds the ad-free answer computed by isAdFree. Because the field is static, the result of
     * the first computation is reused by every later instance of this activity in the same
     * process.
     */
    private static AndromoActivity.CachedFlag featureFlags = new AndromoActivity.CachedFlag();
    /**
     * Position of this class within R.array.activity_000_classes, found in onCreate by comparing
     * package-qualified names; it stays -1 when no entry matches. Both share actions pass it to
     * ActivityNames.getTitle to build their fallback text.
     */
    int activityIndex = -1;
    /**
     * Sound request waiting for a permission or for the write-settings screen: 1 for ringtone, 2
     * for notification sound, 3 for alarm, or -1 for none. The same value serves as the permission
     * request code, which lets onRequestPermissionsResult tell which sound type to set.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track that the pending sound request applies to, or -1 when nothing
     * is pending. It is cleared together with pendingRequestCode whenever the request completes,
     * is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog (id 2) is open. It is saved in onSaveInstanceState so a
     * recreated activity knows the dialog was up, and the dialog's OK button and cancel listener
     * set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the title and the five sections of the track info dialog. fillTrackInfo sets them,
     * onPrepareDialog shows each section only when its text is non-empty, and they pass through
     * the saved instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Lookup currently running for the progress dialog (id 3). The progress dialog's cancel
     * listener and onDestroy cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNotLastBad compares against a live stream's uri. When the two match,
     * onPrepareDialog skips the stream lookup and shows empty info right away. The value is kept
     * across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is non-null only between choosing the info menu entry
     * and a result, a cancel or a failure. It is saved as a Parcelable, so onCreate can treat a
     * recreated activity as still restoring track info.
     */
    AudioItem gettingTrackItem;
    /**
     * True when Audio547778_PlaylistManager manages the list instead of it being built directly
     * from resources. It makes onStop save the list and onRestart reload or re-expand it, and it
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the time and title text, and also for shuffle and
     * repeat while they are switched on. applyColors replaces it with a color taken from the theme
     * or with the given controls color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are switched off. applyColors derives it from the
     * toolbar theme and activeColor; when the theme attribute is missing, it stays equal to
     * activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Set to true when playerConnection reports a connection, and back to false by
     * onServiceDisconnected or by unbinding in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bindService call has been issued but not yet answered, so that onStart does not
     * issue another. onStop clears it together with serviceBound when it unbinds.
     */
    private boolean serviceBindPending = false;
    /**
     * Decide which entries onCreateTrackContextMenu offers and whether onContextItemSelected acts
     * on groups 1 to 4. The ringtone entry also needs a phone radio.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item appears as an always-visible action or
     * is removed from the menu.
     */
    private boolean showShare = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show refresh progress. It is null before the menu
     * is built and when the list cannot be refreshed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before the menu existed, so that onCreateOptionsMenu can show
     * the progress once the refresh item is available.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable lists and kept
     * in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Visibility the blinker applies on its next run. The runnable flips it every time, so
     * successive runs alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread. Runnables posted from lookup callbacks therefore run on the thread where views may
     * be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheLoadTask cacheLoadTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Row to start automatically, taken from the launching intent's AutoPlayTrack extra.
     * onServiceConnected or refreshAdapter consumes it, whichever finds both the service and a
     * list first; -1 means none was requested or it has been used.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * The list shown in the RecyclerView. It can be the very object the service holds, because
     * onServiceConnected adopts the service's instance when both describe the same playlist; index
     * changes made here are then shared with the service.
     */
    private Playlist currentPlaylist;
    /**
     * Background color of the controls bar, taken from the first argument of applyThemeColors.
     */
    private int backgroundColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle. It is compared with no_track to decide whether the
     * service's now-playing text may overwrite the title, and it is kept across recreation.
     */
    private String statusText;
    /**
     * Receives the AudioService binder. On connect it refreshes the controls, reconciles the
     * service's playlist with the shown one, and starts any auto-play that was waiting for the
     * service. ServiceConnection callbacks run on the main thread, so this code can touch views
     * directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. get() can yield null, which is
            // why every later step tests audioService again.
            Audio547778.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio547778.this.serviceBound = true;
            Audio547778.this.updateControls();
            // When the player is paused on this list, the current time starts blinking, the same
            // cue the Paused broadcast gives.
            if (Audio547778.this.audioService != null && Audio547778.this.isPlayingCurrentPlaylist() && Audio547778.this.audioService.getState() == AudioService.State.Paused) {
                Audio547778.this.startBlinking();
            }
            if (Audio547778.this.currentPlaylist != null && Audio547778.this.audioService != null) {
                Playlist playlist = Audio547778.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes over this activity's list.
                // resumePosition is reset to 0 and resume is set through getTrackCountFlag.
                if (playlist == null || playlist.size() == 0) {
                    Audio547778.this.audioService.setPlaylist(Audio547778.this.currentPlaylist);
                    Audio547778.this.audioService.resumePosition = 0;
                    Audio547778.this.audioService.setResumeEnabled(getTrackCountFlag());
                } else if (Audio547778.this.currentPlaylist.isSameAs(playlist)) {
                    // For the same playlist, the service's instance replaces the local one and is
                    // handed to the adapter, so the shown index and player state come from the
                    // copy the service is actually using. A different playlist in the service is
                    // left untouched.
                    Audio547778.this.currentPlaylist = playlist;
                    Audio547778.this.audioService.resumePosition = 0;
                    Audio547778.this.audioService.setResumeEnabled(getTrackCountFlag());
                    AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) Audio547778.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play waits until this point because playTrack needs a connected service. A
                // track index from the launching intent takes precedence over autoPlayPending,
                // which plays the first track. Both are cleared afterwards so a reconnect does not
                // start playback again.
                if (Audio547778.this.autoPlayTrack >= 0) {
                    Audio547778.this.playTrack(Audio547778.this.autoPlayTrack);
                    Audio547778.this.autoPlayTrack = -1;
                    Audio547778.this.autoPlayPending = false;
                } else if (Audio547778.this.autoPlayPending) {
                    Audio547778.this.playTrack(0);
                    Audio547778.this.autoPlayPending = false;
                }
            }
            // The icons are refreshed even without a playlist, because getShuffleMode and
            // getRepeatMode read the stored preferences first.
            Audio547778.this.updateShuffleAndRepeat();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService field keeps its value until
            // onDestroy sets it to null.
            Audio547778.this.serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder. It points that service at the shared cache file, asks
     * for this activity's own cache file to be merged into it, and then starts the cache
     * reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio547778.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio547778.this.cacheServiceBound = true;

            AudioCacheService cacheService = Audio547778.this.audioCacheService;
            String id = "audio_cache.dat";
            if (id.length() > 0) {
                // A map loaded from another non-empty file name is saved and unregistered before
                // the switch, so its records are written out instead of being mixed into the new
                // file. setCurrentFile receives true only when a map exists without any file name;
                // a missing map, or a switch away from a named file, passes false.
                if (cacheService.cacheMap != null) {
                    if (!id.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            cacheService.saveCache(cacheService.currentFilename);
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
                            cacheService.setCurrentFile(id, false);
                        } else {
                            cacheService.setCurrentFile(id, true);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(id, false);
                }
            }

            AudioCacheService loaderService = Audio547778.this.audioCacheService;
            String activityCacheId = "Audio547778_cache.dat";
            // The per-activity cache file is handed to AudioCacheLoader to be merged into the
            // current cache and then deleted. This is skipped when that file was marked as not
            // found before, or when it already is the current file, so it is never merged into
            // itself.
            if (activityCacheId.length() > 0 && !AudioCacheService.isMarkedNotFound(loaderService, activityCacheId)
                    && !activityCacheId.equals(loaderService.currentFilename)) {
                Intent intent = new Intent(loaderService, AudioCacheLoader.class);
                intent.putExtra("com.evsalix.mpokoratombejuly.extra.FILENAME", activityCacheId);
                intent.putExtra("com.evsalix.mpokoratombejuly.extra.MERGE_AND_DELETE", true);
                loaderService.startService(intent);
            }
            // startCacheSync needs both this binding and a playlist. Calling it from here and from
            // refreshAdapter lets it run as soon as the later of the two is in place.
            Audio547778.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The load task reference is dropped together with the bound flag; audioCacheService
            // keeps its last value.
            Audio547778.this.cacheServiceBound = false;
            Audio547778.this.cacheLoadTask = null;
        }
    };
    /**
     * Alternates the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * view's space, so the controls don't shift while blinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Without the view nothing toggles, so blinkVisible keeps its value until the view has
            // been looked up.
            if (Audio547778.this.currentTimeView != null) {
                Audio547778.this.currentTimeView.setVisibility(Audio547778.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio547778.this.blinkVisible = !Audio547778.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and the current time, then schedules itself
     * again after 1000 ms as long as the service is playing. Once playback stops or pauses, the
     * chain ends, and updateControls starts it again. A position of -1 means none is known and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio547778.this.audioService != null && Audio547778.this.seekBar != null) {
                int position = Audio547778.this.audioService.getPosition();
                if (position != -1) {
                    Audio547778.this.seekBar.setProgress(position);
                    Audio547778.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio547778.this.seekBar.setProgress(position);
                    Audio547778.this.setCurrentTime("0:00");
                }
                if (Audio547778.this.audioService.isPlaying()) {
                    Audio547778.this.seekBar.postDelayed(Audio547778.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Always false; passed to the audio service when it is given the playlist.
    private static boolean getTrackCountFlag() {
        return false;
    }

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year
     * exist inside parentheses, then the uri when hasShareableUri allows it, all wrapped in
     * listening_to. For title Song, album Live, no artist, year 1999 and a shareable uri u, the
     * inner text is "Song (Live, 1999) u". An item without a title uses its uri alone. A null item
     * gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            } else {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist) {
                            text += ", " + artistName;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artistName;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                trackTitle = text;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Asks the playlist manager service to load the saved list from Audio547778_playlist.json,
     * passing maxAgeMillisecs as the maximum age extra. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second one leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.LOAD", null,
                this, Audio547778_PlaylistManager.class);
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.FILENAME", "Audio547778_playlist.json");
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Turns a lookup result into the dialog fields. Null and the shared TrackInfo.empty()
     * instance, compared by reference, both count as no result and leave only the item's title and
     * description. Otherwise a non-empty song title is appended after two line separators. The
     * status section then lists online or offline, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are set to empty in both cases, so those
     * sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo result) {
        String status;
        if (result != null && result != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline; any other value reads as online.
            status = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called with a lookup's result. The task and the pending item are cleared at once, so a state
     * save no longer records a running lookup. The dialog swap is posted to handler so it runs on
     * the main thread. The progress dialog is removed rather than dismissed, so the next lookup
     * builds a fresh one.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio547778.this.removeDialog(3);
                    Audio547778.this.fillTrackInfo(item, result);
                    Audio547778.this.trackInfoScrollY = 0;
                    Audio547778.this.showingTrackInfo = true;
                    Audio547778.this.showDialog(2);
                    Audio547778.this.isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL and any unexpected mode reset the drawable and use
     * inactiveColor. SHUFFLE keeps the current drawable and only switches the tint to activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color;
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the shown list and the service's list. It then stores the
     * mode's enum name under PLAYLIST_MODE for getShuffleMode, redraws the icon and shows an
     * optional toast. Turning shuffle on reshuffles the local list every time; switching back to
     * SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist serviceList;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean bCopied = false;
                // Reuse the activity's shuffle order so both lists play in the same order
                if (this.currentPlaylist != null && this.currentPlaylist.shuffleOrder != null
                        && (serviceList.items == null || serviceList.items.size() == 0
                        || this.currentPlaylist.shuffleOrder.size() == serviceList.items.size())) {
                    // For example, a local order of 8 entries and a service list of 8 items end up
                    // sharing one order. If the service list had 9 items, the order would not be
                    // copied and the service list would shuffle on its own.
                    serviceList.shuffleOrder = new ArrayList<>(this.currentPlaylist.shuffleOrder);
                    bCopied = true;
                }
                if (!bCopied) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state. ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS use
     * the plain one. OFF is tinted with inactiveColor and the other two with activeColor.
     * Unexpected modes fall back to the plain, inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service, which applies it itself, and to the shown list. It then
     * redraws the icon and stores the enum name under REPEAT_MODE for getRepeatMode. A null or
     * empty toastMessage shows no toast, which is how the options menu changes modes without one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons call the same listener, so the listener must
     * tell them apart by its which argument. Leaving the dialog with back or an outside touch
     * reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only when playing and the service plays
     * this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // An idle player, or one playing another list, leaves the play button visible even when
        // the caller passed true.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks that a cache entry's file is present in the cache map's directory. It returns false
     * when the cache service is not connected or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.cacheMap.getDirectory(), fileName).exists();
    }

    /**
     * True for a non-null key that differs from lastBadHtml; a null key gives false.
     */
    private boolean isNotLastBad(String key) {
        return key != null && !key.equals(this.lastBadHtml);
    }

    /**
     * Sets the chosen track as ringtone (code 1), notification sound (2) or alarm (3) once
     * external storage write permission is granted. Without the permission, it either explains and
     * asks through a confirm dialog or asks at once, using the same code 1 to 3 so
     * onRequestPermissionsResult knows which type to set. The pending fields are kept while
     * waiting and cleared once the request is acted on or declined.
     */
    private void requestRingtoneOrSound(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                String showMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(showMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative and any other button clear the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when OK is
                                // pressed; at that point it still holds the value stored above.
                                ActivityCompat.requestPermissions(Audio547778.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio547778.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio547778.this.pendingRequestCode = -1;
                                Audio547778.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio547778.this.pendingRequestCode = -1;
                        Audio547778.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a connected service or a list. When the service has no list, the
        // new one is handed over directly, without any index matching.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                Playlist current = this.currentPlaylist;
                // sameDetails is true when the shown list is the service's own object, or matches
                // it field by field from name through shuffle order. In that case the index is
                // left as it is and only the player state is copied.
                boolean sameDetails = current == servicePlaylist;
                if (!sameDetails && current != null) {
                    sameDetails = ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                            && ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                }
                if (!sameDetails) {
                    // When the service holds a different playlist, the new list is not handed over
                    // at all, so the service keeps its own.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the one the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // list, first by equals and then by uri ignoring case. For example, if the
                    // service plays a.MP3 and the new list holds A.mp3 at index 3 with no equal
                    // item, index 3 is chosen.
                    int newTrack = servicePlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.same(servicePlaylist.getItem(newTrack), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        newTrack = -1;
                        if (item != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (item.equals(playlist.items.get(index))) {
                                        newTrack = index;
                                        break;
                                    }
                                }
                            }
                            if (newTrack == -1) {
                                String uri = item.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                            newTrack = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(newTrack)) {
                        playlist.setCurrentIndex(newTrack);
                    }
                }
                // The new list takes over the service's state, so savePosition stores what the
                // player is actually doing.
                playlist.playerState = this.audioService.getState();
            }
            // resumePosition is reset on every hand-over, including when the service had no list.
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls with them. A textColor of -1 means
     * the active color comes from the toolbar theme; when that attribute is missing, activeColor
     * keeps its previous value. inactiveColor starts equal to activeColor and is then derived from
     * the theme color. Shuffle and repeat are tinted inactive here, and updateShuffleIcon and
     * updateRepeatIcon later switch them according to the mode.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.activeColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        } else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.getThemeColor(this, toolbarThemeResId), this.activeColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks the user to allow changes to system settings before a sound is set. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * the request stored in the pending fields. Cancel, back or any other button drops the
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up on first use and cached; a layout without the view makes the call do
     * nothing.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a row of the shown list. The index is set on currentPlaylist and the item is read
     * through the adapter's playlist. Only when that item exists and the service is connected is
     * the list handed over with resume off and a PLAY intent carrying TRACK_INDEX sent. Clearing
     * titleView makes updateControls look the view up again and take the service's now-playing
     * text.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(position);
        }
        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evsalix.mpokoratombejuly.extra.TRACK_INDEX", position);
            startService(intent);
            this.titleView = null;
            // If the connection was lost, binding again lets onServiceConnected run updateControls
            // when it arrives, so the direct call is skipped.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is valid
     * and has an item, the item is not a live stream, and, for ringtones, that the device has a
     * phone radio. Each failure shows its own long toast. The work itself is left to
     * SetRingtoneService, which receives the item, the list's asset folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item;
                if (this.currentPlaylist.isValidIndex(position)) {
                    item = this.currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without a phone radio; only
                    // ringtones are refused.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evsalix.mpokoratombejuly.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evsalix.mpokoratombejuly.SetRingtoneService.AUDIO_FOLDER",
                            this.currentPlaylist.assetFolder);
                    intent.putExtra("com.evsalix.mpokoratombejuly.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }

        return getString(nameResId);
    }

    /**
     * statusText is updated even when the view cannot be found. That way the no_track comparisons
     * and the saved state follow the last requested text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays through the playlist manager. First a
     * playlist with this activity's name, current modes and owner class, but no tracks set here,
     * is registered as the manager's current list. The EXPAND intent then names the four resource
     * arrays and the file to save to afterwards. Refresh progress starts and stays until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio547778_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547778/playlist_990131_612866_547778";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio547778_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547778_track_files);
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547778_track_titles);
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547778_track_descriptions);
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547778_track_types);
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.FILENAME", "Audio547778_playlist.json");
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Puts currentPlaylist into the RecyclerView, creating the adapter on first use, and scrolls
     * to the row savePosition stored under listIndex (0 if none was stored). It then starts cache
     * sync and handles any auto-play that is waiting.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, this.currentPlaylist));
        } else {
            AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        startCacheSync();
        if (this.currentPlaylist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // a list already playing or paused here is not restarted. autoPlayTrack is consumed
            // even when nothing was played.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a waiting request the method returns here and leaves autoPlayPending as
                // it was.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Reconciles the cache records with the shown list once per start, when both the cache
     * service and a list are there.
     */
    private void startCacheSync() {
        // The field is cleared only in onStop, not when the task finishes, and that is what limits
        // it to one run per start.
        if (this.cacheServiceBound && this.currentPlaylist != null && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes. It is separate from getPreferences,
     * which holds this activity's scroll position and player state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.evsalix.mpokoratombejuly.AudioActivity", MODE_PRIVATE);
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the stored mode and defaults to OFF when none is stored; an unknown stored name makes
     * valueOf throw. valueOf never returns null, so the fallbacks to the list, the service and OFF
     * are reached only when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                return this.currentPlaylist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                return this.currentPlaylist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first completely visible row as listIndex for refreshAdapter, using 0 when no row
     * is fully visible. With a list present, it also stores the list's player state name and
     * current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Schedules the blinker's runnable after its interval unless it is already running. The
     * running flag prevents a second schedule when, for instance, onServiceConnected and a Paused
     * broadcast both ask. stopBlinking undoes both steps.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            Blinker blink = this.blinker;
            if (!blink.running) {
                blink.handler.postDelayed(blink.runnable, blink.interval);
                blink.running = true;
            }
        }
    }

    /**
     * True when the connected service holds a playlist that isSameAs the shown one, whatever its
     * playback state. The broadcast receiver, the seek bar, updateControls and the previous/next
     * routing all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu has not
     * been built yet, the request is stored in progressWhenActionReady and onCreateOptionsMenu
     * starts the progress later.
     */
    private void startRefresh() {
        boolean waitForAction;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            waitForAction = false;
        } else {
            waitForAction = true;
        }
        this.progressWhenActionReady = waitForAction;
    }

    private void updateShuffleAndRepeat() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenActionReady = false;
    }

    /**
     * Redraws the control bar from the service. With no service, or a service on another list,
     * everything is reset to 0:00 and no_track, play is shown and the list is redrawn. Otherwise
     * the seek bar spans the track duration, the times and the title are filled once the player is
     * prepared, the progress updater runs while playing, and a seek listener is attached.
     */
    private void updateControls() {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when no view is cached,
                // nothing has been shown yet, or no_track is showing. This lets a text set
                // earlier, such as an error message, stay in place.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentTime;
                int current = this.audioService.getPosition();
                if (current != -1) {
                    this.seekBar.setProgress(current);
                    currentTime = TimeFormatter.format(current);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int total = this.audioService.getDuration();
                setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; otherwise
                    // the time label follows the thumb without moving playback.
                    if (fromUser && Audio547778.this.audioService != null) {
                        if (Audio547778.this.isPlayingCurrentPlaylist()) {
                            Audio547778.this.audioService.seekTo(progress);
                        }
                        Audio547778.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the shown list to the manager through its static current playlist and asks it to save
     * to Audio547778_playlist.json. The receiver takes no action on PLAYLIST_SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.SAVE", null,
                this, Audio547778_PlaylistManager.class);
        intent.putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.FILENAME", "Audio547778_playlist.json");
        Audio547778_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Removes the pending blink and makes the time visible, so stopping during the hidden phase
     * does not leave it blank.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            Blinker blink = this.blinker;
            blink.handler.removeCallbacks(blink.runnable);
            blink.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * The first color becomes the controls bar background unless it is -1. The second goes to
     * applyColors, where -1 again means the theme color is used.
     */
    @Override
    protected final void applyThemeColors(int textColor, int controlsColor) {
        if (textColor != -1) {
            this.backgroundColor = textColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(controlsColor);
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, and onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm and 4 share. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio547778_activity_title);
    }

    /**
     * Computed on the first call and then served from the static featureFlags for every instance.
     */
    @Override
    protected final boolean isAdFree() {
        AndromoActivity.CachedFlag flags = featureFlags;
        if (!flags.isSet) {
            flags.value = !"none".equals("none") || AdFreeCheck.find((Activity) this) != null;
            flags.isSet = true;
        }
        return flags.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Reapplies the content ad to the same layout slot that onCreate used.
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and a request is still pending, it is retried through requestRingtoneOrSound,
     * which goes on to check the storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands the shown list to the service and plays its
     * current index, or 0 with no list; pause and stop only send the service's actions. Previous
     * and next go through the service only when it plays this list; otherwise they move the shown
     * list's index and redraw. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public final void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing before the service connects.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.TRACK_INDEX",
                            this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id is the
     * action. Groups 1 to 3 set sounds, going through the write-settings screen first when needed;
     * 4 shares; 6 opens track info; 11 to 13 download, queue or cancel caching; 14 to 18 play,
     * pause, stop or rewind; 19 deletes the cached copy. Choices whose conditions fail still count
     * as handled, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int trackIndex;
        Intent intent;

        trackIndex = item.getItemId();
        // An id of -1 carries no track, so the superclass handles the item.
        if (trackIndex != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtoneOrSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (canShare) {
                        String text = "";
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 6:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            gettingTrackItem = trackItem;
                            // Showing dialog 3 makes onPrepareDialog start the lookup for
                            // gettingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        // Only cacheable tracks that are not live streams can be downloaded.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // This keeps the play and load requests from matching an existing
                            // PendingIntent with the same code and keeping that one's extras.
                            int requestId = RequestCodes.next();
                            final Playlist playlist = currentPlaylist;
                            String trackTitle = trackItem.title;

                            Intent playIntent = new Intent("com.evsalix.mpokoratombejuly.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.evsalix.mpokoratombejuly.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.evsalix.mpokoratombejuly.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                playIntent.putExtra("com.evsalix.mpokoratombejuly.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.evsalix.mpokoratombejuly.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio547778_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.evsalix.mpokoratombejuly.extra.TITLE", trackTitle);

                            Intent loadIntent = Audio547778_PlaylistManager.newLoadIntent(this, "Audio547778_playlist.json");
                            playIntent.putExtra("com.evsalix.mpokoratombejuly.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent carrying AUTOPLAY true and the same
                            // pending play request starts that service.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.evsalix.mpokoratombejuly.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Queues a download without playing it: downloadIfNeeded is called
                            // directly, or a DOWNLOAD intent with AUTOPLAY false is sent when the
                            // service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(trackItem.uri);
                            } else {
                                intent = new Intent("com.evsalix.mpokoratombejuly.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.evsalix.mpokoratombejuly.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service to read the item's status. Only a QUEUED
                    // or DOWNLOADING item gets a CANCEL sent to FileDownloader, stamped with the
                    // current time and the cache file name.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = trackItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.evsalix.mpokoratombejuly.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.evsalix.mpokoratombejuly.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.evsalix.mpokoratombejuly.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups simply play the chosen row.
                    playTrack(trackIndex);
                    return true;

                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only on the row the service is currently playing from
                        // this list; for any other row the choice does nothing.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean removedCurrent = false;
                        // For the playing row, the player also seeks to 0. When the cache service
                        // is bound, any row has its download progress reset to 0, and the list is
                        // then redrawn.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(currentPlaylist.getTrackUri(trackIndex), 0);
                            }
                            removedCurrent = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(currentPlaylist.getTrackUri(trackIndex), 0);
                            removedCurrent = true;
                        }

                        if (removedCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            // With the bound service, the copy is deleted directly; otherwise a
                            // DELETE intent is sent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.uri);
                                return true;
                            }
                            intent = new Intent("com.evsalix.mpokoratombejuly.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evsalix.mpokoratombejuly.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and decides where the playlist comes from. The control bar is inflated
     * from its stub, the buttons are wired to onClick, the RecyclerView gets a linear layout, and
     * saved state restores the track info and refresh flags. The list is then requested from the
     * playlist manager, built directly from resources, or taken from the manager while one of its
     * jobs is running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio547778_activity_title);
        }
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // For example, with package name com.evsalix.mpokoratombejuly and an array entry
        // Audio547778, the entry matches com.evsalix.mpokoratombejuly.Audio547778, so its position
        // becomes activityIndex.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A lookup that was still running when the state was saved also counts as restoring
            // track info.
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from its saved file and
        // arrives later by broadcast. A fixed list is instead built right away from the four
        // resource arrays and shown.
        if (!Audio547778_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being restored, the maximum age is 0 instead of a
                // day.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio547778/playlist_990131_612866_547778";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio547778_track_files),
                        resources.getStringArray(R.array.Audio547778_track_titles),
                        resources.getStringArray(R.array.Audio547778_track_descriptions),
                        resources.getStringArray(R.array.Audio547778_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                currentPlaylist = expander.build();
                refreshAdapter();
            }
        } else {
            // With saved state the flags were already restored above, so they are computed only
            // for a fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // The list the manager already holds is shown until its running job reports.
            currentPlaylist = Audio547778_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                refreshAdapter();
            }
            // An expansion already under way shows refresh progress until its broadcast stops it.
            if (Audio547778_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // The hardware volume keys change music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyColors take the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info, and 3 is the indeterminate progress shown
     * while info is fetched. Their content is filled in onPrepareDialog, which runs on every
     * showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears showingTrackInfo, so the saved state no longer
                        // marks it as shown.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog, so the next request
                        // builds and prepares a new one. A cancel after the result has arrived
                        // finds trackInfoTask null and does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is kept as an always-shown action only when showShare is
     * set, and the refresh item is kept only for lists that can be refreshed, with its progress
     * started if a refresh began before the menu existed. The return value comes from the base
     * class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices; done decides whether the base class also receives the item.
     * The shuffle choices leave done false, so they are passed on after being applied, and the
     * repeat choices only apply while a list is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter scrolls back to it when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                done = true;
                break;

            case R.id.share:
                String text = "";
                // The share text prefers what the service has prepared: listening_to with its
                // now-playing text, unless that text is no_track, followed by the shareable uri.
                // Without a prepared player, the shown list's current item is used, and an empty
                // result falls back to the activity title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                done = true;
                break;

            default:
                done = false;
                break;
        }

        return done ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position for the next refreshAdapter even if the activity is
     * not resumed again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs before each showing. For 2, the title gets a placeholder when empty, and
     * each of the five sections (artist, album, year, stream status, description) is shown only
     * when its text is non-empty. For 3, the lookup for gettingTrackItem is started according to
     * the track's kind, and its result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set, which happens just before
                // showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        textView.setText((text != null && text.length() > 0) ? text : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is applied in a post so it happens after the new text has
                            // been laid out; ScrollView clamps scrollTo to the current content
                            // height, so an earlier call could fall short.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams go to ShoutcastInfoTask unless their uri matches lastBadHtml,
                    // in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            gettingTrackItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoListener(this, item));

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(TrackInfo result) {
                                showTrackInfo(item, result);
                            }
                        };

                        // Assets are read through a file descriptor opened from the list's asset
                        // folder: folder sounds and uri a.mp3 give sounds/a.mp3, while a null or
                        // empty folder uses a.mp3 alone. Any other track is looked up by its uri
                        // with UrlInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String assetName = item.uri;
                                String assetFolder = currentPlaylist.assetFolder;
                                String assetPath = (assetFolder != null && !"".equals(assetFolder))
                                        ? assetFolder + "/" + assetName : assetName;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the dialog shows the item's own title and description, as
                                // fillTrackInfo does for a null result.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes; an unexpected repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made by requestRingtoneOrSound, whose codes 1 to 3 pick the
     * sound type, with pendingTrackIndex supplying the row. A refused or empty result sets
     * nothing, and the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On a restart of a managed list, an EXPANDED status in the manager makes the list expand
     * again, and a SAVED status reloads the saved file with a one-day age limit. Any other status
     * leaves the shown list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio547778_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The dialog's scroll is read live from
     * its scroll view and written only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View child = this.trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                this.trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects to both services and registers three local receivers; each step is guarded so a
     * second start without a stop does not repeat it. updateControls runs at once with whatever
     * service reference is held, and again when playerConnection reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBindPending blocks a second bindService while the first connection is still on
        // its way. Binding also creates the service.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.evsalix.mpokoratombejuly.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evsalix.mpokoratombejuly.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evsalix.mpokoratombejuly.broadcast.STATE_CHANGED");
            filter.addAction("com.evsalix.mpokoratombejuly.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evsalix.mpokoratombejuly.broadcast.POSITION_CHANGED");
            filter.addAction("com.evsalix.mpokoratombejuly.broadcast.TRACK_CHANGED");
            filter.addAction("com.evsalix.mpokoratombejuly.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evsalix.mpokoratombejuly.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evsalix.mpokoratombejuly.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding. It then cancels
     * cache sync so the next start can run a new one, unbinds both services, unregisters the
     * receivers and stops refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio547778_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views cached in titleView and seekBar are forgotten, so the next updates look them
        // up again.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the shown one,
     * takes the stored repeat and shuffle modes, is matched against the service and then shown. A
     * missing saved list triggers an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoPlay;
            String action = intent.getAction();
            if ("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the list is replaced. It is true when the service is
                // connected and has no list, or a list that isSameAs the shown one. A service
                // holding a different playlist gives false, so that list is not swapped out.
                autoPlay = !(Audio547778.this.audioService == null
                        || (Audio547778.this.audioService.getPlaylist() != null
                        && !Audio547778.this.audioService.getPlaylist().isSameAs(Audio547778.this.currentPlaylist)));
                Playlist.RepeatMode loopMode = Audio547778.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio547778.this.getShuffleMode();
                Playlist newList = Audio547778_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio547778.this.currentPlaylist = newList;
                    Audio547778.this.currentPlaylist.repeatMode = loopMode;
                    Audio547778.this.currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so the index matched to the
                    // playing track is already in place when the list is drawn and auto-play is
                    // checked.
                    Audio547778.this.syncServicePlaylist(Audio547778.this.currentPlaylist);
                    Audio547778.this.refreshAdapter();
                    Audio547778.this.updateShuffleAndRepeat();
                    // The loaded list is written back at once, so the saved file carries the modes
                    // just applied.
                    Audio547778.this.savePlaylist();
                    if (autoPlay) {
                        Audio547778.this.audioService.setPlaylist(Audio547778.this.currentPlaylist);
                        Audio547778.this.audioService.resumePosition = 0;
                    }
                    Audio547778.this.updateControls();
                    if (Audio547778.this.audioService != null && Audio547778.this.isPlayingCurrentPlaylist()
                            && Audio547778.this.audioService.getState() == AudioService.State.Paused) {
                        Audio547778.this.startBlinking();
                    }
                }
            } else if ("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio547778.this.expandPlaylist();
            } else if ("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlay = !(Audio547778.this.audioService == null
                        || (Audio547778.this.audioService.getPlaylist() != null
                        && !Audio547778.this.audioService.getPlaylist().isSameAs(Audio547778.this.currentPlaylist)));
                Playlist.RepeatMode loopMode = Audio547778.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio547778.this.getShuffleMode();
                Playlist newList = Audio547778_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio547778.this.currentPlaylist = newList;
                    Audio547778.this.currentPlaylist.repeatMode = loopMode;
                    Audio547778.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio547778.this.syncServicePlaylist(Audio547778.this.currentPlaylist);
                    Audio547778.this.refreshAdapter();
                    Audio547778.this.updateShuffleAndRepeat();
                    if (autoPlay) {
                        Audio547778.this.audioService.setPlaylist(Audio547778.this.currentPlaylist);
                        Audio547778.this.audioService.resumePosition = 0;
                    }
                }
                // The progress stops even when the manager had no list to hand over.
                Audio547778.this.stopRefresh();
            } else if (!"com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a
                // PlaylistStatus; only ERROR_EXPANDING changes anything, and an unknown name makes
                // valueOf throw.
                String stateName = intent.getStringExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    switch (PlaylistStatus.valueOf(stateName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio547778.this.stopRefresh();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays the
     * shown list; broadcasts concerning another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            String action = intent.getAction();
            if (!Audio547778.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evsalix.mpokoratombejuly.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.STATE");
                // Each state sets the buttons and the blinking. Preparing shows the new title,
                // pause and a zeroed time. Stopped resets progress and blanks a real title.
                // Playing redraws everything. Paused shows play and blinks the time. The list is
                // redrawn after any state, and a missing or unknown state name makes valueOf
                // throw.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (Audio547778.this.audioService != null) {
                            Audio547778.this.setTrackTitle(Audio547778.this.audioService.getNowPlayingText());
                        }
                        Audio547778.this.updatePlayPauseButtons(true);
                        Audio547778.this.stopBlinking();
                        if (Audio547778.this.seekBar != null) {
                            Audio547778.this.seekBar.setProgress(0);
                        }
                        Audio547778.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio547778.this.resetProgress();
                        Audio547778.this.updatePlayPauseButtons(false);
                        Audio547778.this.stopBlinking();
                        if (Audio547778.this.statusText != null
                                && !Audio547778.this.statusText.equals(Audio547778.this.getString(R.string.no_track))) {
                            Audio547778.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio547778.this.updateControls();
                        Audio547778.this.updatePlayPauseButtons(true);
                        Audio547778.this.stopBlinking();
                        break;
                    case Paused:
                        Audio547778.this.updatePlayPauseButtons(false);
                        Audio547778.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio547778.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evsalix.mpokoratombejuly.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio547778.this.seekBar != null) {
                    int newPosition = intent.getIntExtra("com.evsalix.mpokoratombejuly.extra.SEEK_POSITION", 0);
                    Audio547778.this.seekBar.setProgress(newPosition);
                    Audio547778.this.setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.evsalix.mpokoratombejuly.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is taken unless the service is stopped
                // while a title other than no_track is showing, in which case the title is blanked
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    text = Audio547778.this.getString(R.string.no_track);
                } else if (Audio547778.this.audioService == null
                        || Audio547778.this.audioService.getState() != AudioService.State.Stopped
                        || Audio547778.this.statusText == null
                        || Audio547778.this.statusText.equals(Audio547778.this.getString(R.string.no_track))) {
                    text = nowPlayingText;
                } else {
                    text = "";
                }
                Audio547778.this.setTrackTitle(text);
            } else if (!"com.evsalix.mpokoratombejuly.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evsalix.mpokoratombejuly.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message; TRACK_CHANGED needs no handling
                // here.
                String msg = intent.getStringExtra("com.evsalix.mpokoratombejuly.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio547778.this.setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings the cache records of every shown track in line with the files on storage and with the
     * player. It runs in the background, reads the activity's fields through activity, and returns
     * whether any record changed; when one did, onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio547778 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean result = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, because existing files can be found on it.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are started only when NetworkState.isConnected reports true.
                boolean downloadAllowed = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem activePlaylistItem;
                    if (isCurrentPlaylist) {
                        activePlaylistItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, no track counts as current, and the status
                        // block below also requires isCurrentPlaylist.
                        activePlaylistItem = AudioItem.empty();
                    }
                    int n = this.activity.currentPlaylist.size();
                    // isCancelled is checked before every item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive;
                            if (activePlaylistItem != null && item.uri != null && activePlaylistItem.uri != null) {
                                // Uris are compared after AudioItem.normalizeUri, ignoring case.
                                isActive = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(activePlaylistItem.uri));
                            } else {
                                isActive = false;
                            }
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record marked as downloaded loses that flag when storage is
                                // unavailable or its file is gone. A record whose status is
                                // DOWNLOADED but lacks the flag gets the flag when the file
                                // exists; otherwise its status is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorage && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorage && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // A QUEUED record starts downloading when the network allows it
                                // and the track is cacheable and not a stream. A PLAYING or
                                // STREAMING record of a track that is not the one being played is
                                // set to STOPPED.
                                if (downloadAllowed && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isActive)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The track being played gets STREAMING, PLAYING or PAUSED according
                            // to the service; a stopped player leaves its record unchanged.
                            if (isCurrentPlaylist && isActive) {
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file checks run; playback statuses are
                    // left alone.
                    int n = this.activity.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (externalStorage && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorage && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean bResult = (Boolean) param;
            // A cancelled task or an unchanged cache skips the redraw; the Boolean is the boxed
            // result of doInBackground.
            if (!isCancelled() && bResult.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
