/*
 * Robolectric tests of the playlist manager service. Each test sends LOAD, SAVE, EXPAND or CANCEL
 * intents naming FILE, and a receiver records the manager's broadcasts as "ACTION STATUS". Results
 * are read back through the manager's static current playlist and its stored status, so tests set
 * or clear that playlist between steps to see what a load really produced.
 */
package com.evsalix.mpokoratombejuly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.";
    private static final String EXTRA = "com.evsalix.mpokoratombejuly.PlaylistManager.extra.";
    private static final String FILE = "Audio547778_playlist.json";

    private PhoneHost host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // A fresh host also clears the manager's current playlist left by an earlier test.
        host = new PhoneHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Broadcasts that carry a status have it appended, for example
                // "PLAYLIST_NOT_LOADED STALE"; all others are recorded by action alone.
                heard.add(status != null ? action + " " + status : action);
            }
        }, filter);
    }

    private void send(String action, Intent extras) {
        // Every request names FILE, and the test's own extras are merged over it.
        host.app.startService(new Intent(ACTION + action, null, host.app, Audio547778_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtras(extras));
        host.pump();
    }

    private void load(long maxAge) {
        // maxAge is in milliseconds, and a file older than it is reported as STALE instead of
        // being loaded.
        send("LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Playlist published() {
        // The result is an unexpanded playlist that has only a name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio547778/playlist";
        return expander.build();
    }

    @Test
    public void expandReplacesThePlaylistEntrySavesAndLoadsBackTheSameList() {
        Audio547778_PlaylistManager.setCurrentPlaylist(published());
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547778_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547778_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547778_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547778_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes the single request expand and then save, and the two
        // broadcasts are heard in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio547778_PlaylistManager.readStatus(host.app));
        Playlist expanded = Audio547778_PlaylistManager.getCurrentPlaylist();
        // Item 3 comes from the resource arrays as an asset, and it is checked field by field.
        AudioItem second = expanded.getItem(3);
        assertEquals(Arrays.asList(AudioItem.Type.ASSET, "tone2.wav", "Second tone", "Tracks listed in a playlist file."),
                Arrays.asList(second.type, second.uri, second.title, second.description));
        assertEquals(AudioItem.Type.URL, expanded.getItem(4).type);

        // The current playlist is cleared so the checks below see only what LOAD read from the
        // file.
        Audio547778_PlaylistManager.setCurrentPlaylist(null);
        // With a one-day maximum age, the file saved a moment ago is reported as FRESH.
        load(86400000L);
        Playlist loaded = Audio547778_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio547778_PlaylistManager.readStatus(host.app));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.name, loaded.name);
        assertEquals(true, expanded.isSameAs(loaded));
    }

    @Test
    public void aMissingOrTooOldFileIsNotLoaded() throws Exception {
        // Before any save there is no file, so this first load reports NOT_FOUND.
        load(86400000L);
        Audio547778_PlaylistManager.setCurrentPlaylist(published());
        send("SAVE", new Intent());
        // Waiting 20 ms makes the saved file older than the 10 ms maximum age used by the next
        // load.
        Thread.sleep(20);
        load(10L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), heard);
    }

    @Test
    public void afterACancelTheManagersJobsReportCancelled() {
        // Cancel is sent first, so the later load ends with the CANCELLED_LOADING error and status
        // instead of a load result.
        send("CANCEL", new Intent());
        load(0L);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio547778_PlaylistManager.readStatus(host.app));
    }
}
