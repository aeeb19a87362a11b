/*
 * Robolectric tests of AudioService playback. Each test gets a fresh PhoneHost, sets playlists and
 * modes directly on the service instance, and sends play, pause and stop as started-service
 * intents. A receiver turns each broadcast into an "ACTION detail" string in heard, so tests can
 * assert the exact order of state, track and text changes. The shadow media player reports every
 * source as PhoneHost.TRACK_MILLIS long, and the main looper is advanced by that amount to reach a
 * track's end.
 */
package com.evsalix.mpokoratombejuly;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.evsalix.mpokoratombejuly.audio.action.";
    private static final String EXTRA = "com.evsalix.mpokoratombejuly.extra.";

    private PhoneHost host;
    private AudioService player;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startPlayer() {
        host = new PhoneHost();
        player = host.service(AudioService.class.getName());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.evsalix.mpokoratombejuly.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the first of the state, now-playing text and error message extras that is
                // present. A state change is recorded as "STATE_CHANGED Playing", and a track
                // change with no extra as just "TRACK_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String detail = intent.getStringExtra(EXTRA + "STATE");
                if (detail == null) {
                    detail = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                }
                if (detail == null) {
                    detail = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                heard.add(detail != null ? action + " " + detail : action);
            }
        }, filter);
    }

    /**
     * Index 0 is a bundled asset and index 1 is a URL, which the player streams, so tests choose
     * the kind of track by index.
     */
    private Playlist tracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "tracks";
        expander.setTracks(new String[]{"sample.wav", "http://localhost:8765/files/tone2.wav"},
                new String[]{"Sample tone", "Downloadable tone"}, new String[]{"", ""}, new String[]{"asset", "url"});
        return expander.build();
    }

    /**
     * Callers pass -1 for actions that name no track. The pump runs the command and its broadcasts
     * before this returns.
     */
    private void send(String action, int index) {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        host.pump();
    }

    private void playToTheEnd() {
        // Advancing the main looper by a full track length lets the shadow player complete the
        // track. The pump then handles whatever the service does next.
        shadowOf(Looper.getMainLooper()).idleFor(PhoneHost.TRACK_MILLIS, TimeUnit.MILLISECONDS);
        host.pump();
    }

    @Test
    public void playPauseResumeAndStopAreBroadcast() {
        player.setPlaylist(tracks());
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Sample tone",
                "STATE_CHANGED Playing"), heard);
        // The duration comes from the media info provider that PhoneHost sets, and an asset track
        // is not streamed.
        assertTrue(player.getDuration() == PhoneHost.TRACK_MILLIS && !player.isStreaming());
        heard.clear();
        send("PAUSE", -1);
        // A play after a pause resumes playback, so only Playing is heard, with no new Preparing
        // or track change.
        send("PLAY", 0);
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), heard);
        // After a stop, the position is reported as -1.
        assertEquals(-1, player.getPosition());
    }

    @Test
    public void theEndOfATrackMovesOnByRepeatMode() {
        Playlist playlist = tracks();
        player.setPlaylist(playlist);
        send("PLAY", 1);
        assertTrue(player.isStreaming());
        playToTheEnd();
        // With the default repeat mode, finishing the last track stops playback.
        assertEquals(AudioService.State.Stopped, player.getState());

        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        playToTheEnd();
        // ALL_TRACKS wraps from the last track, index 1, back to index 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, player.getState());

        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current track, so the index stays at 0.
        playToTheEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, player.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithItsError() {
        // The shadow player is made to throw for the URL track's source, so playing that track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/tone2.wav"),
                new IOException("unreadable"));
        player.setPlaylist(tracks());
        send("PLAY", 1);
        // Only Stopped and then the error naming the track's title are heard, with no Preparing
        // before them.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Downloadable tone"), heard);
    }

    @Test
    public void aPlayForAListItDoesNotHoldLoadsOrExpandsThatListThenPlays() {
        Playlist saved = tracks();
        Audio547778_PlaylistManager.setCurrentPlaylist(saved);
        // The playlist is saved to the manager's file first, so the load intent below has
        // something to read.
        host.app.startService(new Intent("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.SAVE", null,
                host.app, Audio547778_PlaylistManager.class)
                .putExtra("com.evsalix.mpokoratombejuly.PlaylistManager.extra.FILENAME", "Audio547778_playlist.json"));
        host.pump();

        Intent load = Audio547778_PlaylistManager.newLoadIntent(host.app, "Audio547778_playlist.json");
        // The player does not hold the playlist with this id, so it must use the PendingIntent to
        // have the manager load it before playing index 1.
        host.app.startService(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        // The result of the wait is not checked here; the assertions that follow report any
        // failure.
        host.pumpUntil(() -> player.isPlaying(), 2000);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(saved.isSameAs(player.getPlaylist()));
        assertEquals("Downloadable tone", player.getNowPlayingText());

        // A list still to be expanded from the track arrays: the player gets it expanded.
        Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(host.app);
        // This playlist has only a name and no tracks; the EXPAND intent fills it from the app's
        // resource arrays.
        unexpanded.name = "to expand";
        Playlist toExpand = unexpanded.build();
        Audio547778_PlaylistManager.setCurrentPlaylist(toExpand);
        String managerExtra = "com.evsalix.mpokoratombejuly.PlaylistManager.extra.";
        Intent expand = new Intent("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.EXPAND", null,
                host.app, Audio547778_PlaylistManager.class)
                .putExtra(managerExtra + "FILES_RES_ID", R.array.Audio547778_track_files)
                .putExtra(managerExtra + "TITLES_RES_ID", R.array.Audio547778_track_titles)
                .putExtra(managerExtra + "DESCRIPTIONS_RES_ID", R.array.Audio547778_track_descriptions)
                .putExtra(managerExtra + "TRACK_TYPES_RES_ID", R.array.Audio547778_track_types);
        host.app.startService(new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", toExpand.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2, expand, 0)));
        // The wait checks that the player holds the expanded list, matched by id, and is playing
        // it.
        host.pumpUntil(() -> toExpand.id.equals(player.getPlaylist().id) && player.isPlaying(), 2000);
        // The resource arrays give five items, and index 3 is the one titled "Second tone".
        assertEquals(5, player.getPlaylist().size());
        assertEquals("Second tone", player.getNowPlayingText());
    }
}
