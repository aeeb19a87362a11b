/*
 * Robolectric tests of the audio cache service as the Audio547778 screen and its row menu drive
 * it. Each test launches the screen on a fresh PhoneHost, sends cache actions as started-service
 * intents, and pumps the phone until a receiver has heard the expected broadcast. A local
 * StreamServer on port 8765 serves src/main/assets, so downloads are real HTTP transfers whose
 * bytes can be compared with the asset. launch must run before startCache or cache(), because host
 * and the receiver are only set up there.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * All cache actions, broadcasts and extras are built from this prefix, both in the receiver
     * and in startCache.
     */
    private static final String PREFIX = "com.evsalix.mpokoratombejuly.";
    /** The list's downloadable track, row 1. */
    private static final String TONE = "http://localhost:8765/files/tone2.wav";

    /**
     * A new host is made by every launch, so a relaunch within one test starts from reset static
     * state and new service instances.
     */
    private PhoneHost host;
    /**
     * This is null whenever no screen is open, which lets the After step close the screen only
     * when one is still open.
     */
    private ActivityController<Audio547778> controller;
    private StreamServer server;
    /** The cache service's broadcasts, by the last part of the action. */
    private final List<String> heard = new ArrayList<>();
    /** The download notification's "progress of total" each time the downloader reported progress. */
    private final List<String> progressShown = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Every URI in these tests names port 8765.
        server = StreamServer.start(8765, new File("src/main/assets"));
    }

    @After
    public void stopServer() {
        // closeScreen does nothing when the test never launched or has already closed the screen.
        closeScreen();
        server.stop();
    }

    /**
     * Opens the screen in a new process.
     */
    private void launch() {
        host = new PhoneHost();
        IntentFilter filter = new IntentFilter();
        // The receiver subscribes to every cache result the tests wait for, plus the downloader's
        // progress action, which is recorded separately.
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "ALREADY_IN_CACHE")) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Progress reports never go into heard, so assertions on heard see only the cache
                // service's results. Instead, each report records the notification's progress and
                // max extras as "n of max".
                if (action.endsWith("PROGRESS")) {
                    // Heard after the cache service, which has shown the progress by then.
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + " of "
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    // Only the part after the last dot is kept, so PREFIX +
                    // "AudioCache.broadcast.SAVED" is recorded as "SAVED".
                    heard.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
        // setup runs create, start and resume. The pump then delivers whatever the screen started
        // and lets its background work come to rest.
        controller = Robolectric.buildActivity(Audio547778.class).setup();
        host.pump();
    }

    private void closeScreen() {
        if (controller != null) {
            // controller is cleared afterwards, so the After step does not tear down the same
            // activity a second time.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private AudioCacheService cache() {
        // The service is looked up by class name in the current host, which creates it on first
        // use.
        return host.service(AudioCacheService.class.getName());
    }

    /**
     * Starts the cache service with an action for a uri, as a caller does, and runs the phone
     * until the service has broadcast the given result.
     */
    private void startCache(String action, String uri, String result) {
        // heard is cleared first, so the wait and any later equality checks see only this
        // request's broadcasts.
        heard.clear();
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        // The assertion fails, showing the broadcasts heard so far, when 3 s pass with no activity
        // and no result, or when the host's 15 s limit runs out.
        assertTrue(heard.toString(), host.pumpUntil(() -> heard.contains(result), 3000));
    }

    private File cachedFile(String uri) {
        // This is the path the service uses for the URI, whether or not the file exists yet.
        return new File(cache().getCachePath(uri));
    }

    private AudioCacheMap savedCache() throws Exception {
        // Reads what is persisted in audio_cache.dat into a fresh map, so checks see the state on
        // disk rather than the service's in-memory map.
        AudioCacheMap saved = new AudioCacheMap(null);
        AudioCacheLoader.readCacheFile(host.app, "audio_cache.dat", saved);
        return saved;
    }

    @Test
    public void openingTheScreenLoadsTheCacheAndMergesTheLeftOverCacheFile() throws Exception {
        String kept = "http://localhost:8765/files/kept.wav";
        String old = "http://localhost:8765/files/old.wav";
        // Both files are written through the same application the host will use, before launch, so
        // the screen finds them when it starts.
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilename(kept, "kept.wav");
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", saved);
        AudioCacheMap leftOver = new AudioCacheMap(null);
        leftOver.setFilename(old, "old.wav");
        AudioCacheSaver.writeCacheFile(app, "Audio547778_cache.dat", leftOver);

        launch();
        // The left-over file disappearing is taken as the sign that merging has finished, and only
        // then do the other assertions run.
        assertTrue(host.pumpUntil(() -> !app.getFileStreamPath("Audio547778_cache.dat").exists(), 1000));
        assertEquals("audio_cache.dat", cache().currentFilename);
        assertTrue(cache().hasItem(kept));
        assertTrue(cache().hasItem(old));
        // The saver writes the map registered under the file's name.
        assertEquals(cache().cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        // Once merged, the left-over file is not looked for again.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio547778_cache.dat"));
    }

    @Test
    public void aDownloadIsCachedWithProgressSavedAndFoundOnTheNextLaunch() throws Exception {
        launch();
        startCache("DOWNLOAD", TONE, "SAVED");
        // The order is checked exactly, so no other cache broadcast may come between the start of
        // the download and the save.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), heard);
        assertFalse(progressShown.isEmpty());
        for (String progress : progressShown) {
            // Every report must show a positive amount out of the same total of 8044. A zero
            // amount or a different total fails the test.
            assertTrue(progress, progress.matches("[1-9][0-9]* of 8044"));
        }
        assertTrue(cache().isAvailable(TONE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getCacheItem(TONE).status);
        // The cached file must match the served asset byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tone2.wav")), Files.readAllBytes(cachedFile(TONE).toPath()));
        assertTrue(savedCache().isDownloaded(TONE));
        assertEquals(cachedFile(TONE).getName(), savedCache().getItem(TONE).fileName);
        // Asked again, it is found in the cache and the download notification goes.
        startCache("DOWNLOAD", TONE, "ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // The relaunch uses a fresh host, so finding TONE again shows the record survives through
        // the saved cache file and not through static state.
        closeScreen();
        launch();
        assertTrue(cache().isAvailable(TONE));
        assertTrue(cachedFile(TONE).exists());
    }

    @Test
    public void aRestartedScreenUnmarksARecordWhoseFileIsGone() {
        launch();
        // TONE is flagged as cached although no file was ever downloaded, so the restart's check
        // finds its file missing.
        cache().setItemFlag(TONE, true);
        // restart follows the path the activity takes when coming back from stop, which is
        // different from a fresh launch.
        controller.pause().stop().restart().resume();
        assertTrue(host.pumpUntil(() -> !cache().isAvailable(TONE), 1000));
        assertEquals(CacheItem.Status.NONE, cache().getCacheItem(TONE).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        launch();
        startCache("DOWNLOAD", TONE, "SAVED");
        // The path is taken before DELETE, so the assertion checks the very file the download
        // wrote.
        File file = cachedFile(TONE);
        startCache("DELETE", TONE, "DELETED");
        assertFalse(file.exists());
        assertFalse(cache().isAvailable(TONE));
    }

    @Test
    public void aMissingFileOrAWebPageEndsInErrorWithNothingWritten() {
        launch();
        // The first URI is one the server lacks and the second is a page rather than audio.
        for (String uri : Arrays.asList("http://localhost:8765/files/missing.wav", "http://localhost:8765/stream/7.html")) {
            startCache("DOWNLOAD", uri, "ERROR");
            assertEquals(uri, CacheItem.Status.ERROR, cache().getCacheItem(uri).status);
            assertFalse(uri, cache().isAvailable(uri));
            // Because this is checked on each pass, it also proves the first failure left no
            // partial file behind for the second.
            assertArrayEquals(uri, new String[0], new File(cache().cacheMap.getDirectory()).list());
        }
    }

    @Test
    public void cancelFromTheRowMenuStopsARunningDownloadAndLeavesNoFile() {
        launch();
        String stream = "http://localhost:8765/stream"; // row 2: a download of it never ends by itself
        // The wait is only for DOWNLOADING, so the download is still running when the cancel
        // arrives.
        startCache("DOWNLOAD", stream, "DOWNLOADING");
        Audio547778 screen = controller.get();
        // This app's row menu offers no cache items; these are the items that its groups 11 and 13 handle.
        assertTrue(screen.onContextItemSelected(new ContextMenuBuilder(screen).add(13, 2, 0, "Cancel")));
        assertTrue(host.pumpUntil(() -> cache().getCacheItem(stream).status == CacheItem.Status.CANCELLED, 3000));
        // The cancelled download must leave the cache directory empty.
        assertArrayEquals(new String[0], new File(cache().cacheMap.getDirectory()).list());
    }

    @Test
    public void downloadAndPlayFromTheRowMenuPlaysTheDownloadedFile() {
        launch();
        Audio547778 screen = controller.get();
        // Item 1 in group 11 asks to download and play the row. No broadcast is awaited; the test
        // waits on the player's state instead.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, 1, 0, "Download and play"));
        AudioService player = host.service(AudioService.class.getName());
        assertTrue(host.pumpUntil(() -> player.getState() == AudioService.State.Playing, 3000));
        // Index 1 is TONE's row, and isStreaming being false shows the player plays the cached
        // file rather than the URL.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        assertTrue(cachedFile(TONE).exists());
    }
}
